/*
 * Decides whether a method, described by the access flags, name and descriptor an ASM visitor
 * receives, matches a configured pattern. The constructor folds the tri-state Boolean options into
 * bits of chkModifer and keeps the other criteria as given. checkMethod then tests the name,
 * static, public, argument count, per-position argument types and return type in that order. It
 * returns false at the first mismatch. A null criterion accepts anything.
 */
package com.zentenia.suji;

import com.zentenia.suji.clazz.ClassInfoHandler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * method checking
 */
public class MethodChecker {
  public final NameChecker methodNameChecker;
  public final Integer argSize;
  public final Type[] argTypes;
  public final Type returnType;

  /**
   * Bit set: each CHECK_ bit says whether its IS_ bit is compared at all. For example,
   * isStatic=false, isPublic=true and isDeclared=null give
   * CHECK_STATIC|CHECK_PUBLIC|IS_PUBLIC|IS_DECLARED = 0b11101.
   */
  byte chkModifer = 0b0;
  static final byte CHECK_STATIC = 0b1;
  static final byte IS_STATIC = 0b10;
  static final byte CHECK_PUBLIC = 0b100;
  static final byte IS_PUBLIC = 0b1000;
  static final byte IS_DECLARED = 0b10000; // if declared

  /**
   * @arg mNameChecker null for any method
   * @arg isStatic null for any. false->non-static
   * @arg isPublic null for any. false->non-public
   * @arg isDeclared null is treated as true
   */
  public MethodChecker(NameChecker mNameChecker,
                       Boolean isStatic, Boolean isPublic, Boolean isDeclared,
                       Integer argSize, Type[] argTypes, Type returnType) {
    methodNameChecker = mNameChecker;
    if (isStatic != null) {
      chkModifer |= CHECK_STATIC;
      if (isStatic) {
        chkModifer |= IS_STATIC;
      }
    }
    if (isPublic != null) {
      chkModifer |= CHECK_PUBLIC;
      if (isPublic) {
        chkModifer |= IS_PUBLIC;
      }
    }
    // A null isDeclared is treated the same as true.
    if (isDeclared == null || isDeclared) {
      chkModifer |= IS_DECLARED;
    }
    this.argSize = argSize;
    this.argTypes = argTypes;
    this.returnType = returnType;
  }

  public boolean checkMethod(ClassInfoHandler cih,
                             int access, String name, String desc, String signature, String[] exceptions) {
    // With no name checker, every name passes this step.
    if (methodNameChecker != null && !this.methodNameChecker.check(name)) {
      return false;
    }

    if ((chkModifer & CHECK_STATIC) != 0) {
      boolean bIsStatic = ((chkModifer & IS_STATIC) != 0);
      boolean isStatic = ((access & Opcodes.ACC_STATIC) != 0);
      if (bIsStatic != isStatic) {
        return false;
      }
    }
    if ((chkModifer & CHECK_PUBLIC) != 0) {
      boolean bIsPublic = ((chkModifer & IS_PUBLIC) != 0);
      boolean isPublic = ((access & Opcodes.ACC_PUBLIC) != 0);
      if (bIsPublic != isPublic) {
        return false;
      }
    }
    // The descriptor is parsed as a method type; "(ILjava/lang/String;)V" gives two argument types
    // and a void return.
    Type methodType = Type.getMethodType(desc);

    Type[] at = methodType.getArgumentTypes();
    if (argSize != null && argSize != at.length) {
      return false;
    }
    if (argTypes != null) {
      // Whenever argTypes is set, methods named toString, hashCode or equals never match, whatever
      // their arguments.
      if (name.equals("toString") || name.equals("hashCode") || name.equals("equals")) {
        return false;
      }
      // Only positions inside argTypes are checked, and null entries act as wildcards. A non-null
      // entry past the method's last argument fails. For example, {null, INT} against "(J)V" skips
      // i=0, then at i=1 finds at.length 1 and returns false.
      for (int i = 0; (i < argTypes.length) || (i < at.length); i++) {
        if (i >= argTypes.length) {
          break;
        }
        if (argTypes[i] != null) {
          if (i >= at.length) {
            return false;
          }
          if (!argTypes[i].equals(at[i])) {
            return false;
          }
        }
      }
    }
    if (returnType != null) {
      if (!returnType.equals(methodType.getReturnType())) {
        return false;
      }
    }

    return true;
  }
}
