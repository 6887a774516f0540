/*
 * A ClassWriter that refuses common-superclass lookups by throwing. It therefore suits only
 * writers that never need that lookup, for example without COMPUTE_FRAMES.
 */
package com.zentenia.suji;

import org.objectweb.asm.ClassWriter;

@Deprecated
public class NoCommonSuperClassWriter extends ClassWriter {

  public NoCommonSuperClassWriter() {
    // Flags 0 means ASM computes neither max stack sizes nor frames.
    super(0);
  }

  public NoCommonSuperClassWriter(int flags) {
    super(flags);
  }

  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    throw new RuntimeException("getCommonSuperClass should not be called. " + type1 + " " + type2);
  }

}
