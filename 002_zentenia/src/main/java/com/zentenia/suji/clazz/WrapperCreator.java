/*
 * Generates with ASM the bytes of a public class that extends a template class and implements the
 * interfaces declared by an original class and by each of its superclasses. The constructor works
 * out names, descriptors and interfaces in advance. create then emits a one-argument constructor
 * that hands its argument to the template's constructor. It also emits one forwarding method for
 * each public method of the original that the template does not already expose publicly, and
 * caches the result.
 */
package com.zentenia.suji.clazz;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.HashSet;
import com.zentenia.suji.ComputeClassWriter;
import com.zentenia.suji.Config;
import com.zentenia.suji.SujiMain;
import com.zentenia.suji.SujiUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class WrapperCreator implements Opcodes {
	/**
	 * Name of the field the forwarders read through the template class; its type is taken to be
	 * the template constructor's parameter type.
	 */
	private static final String ORG_OBJ_FIELD_NAME=
			"orgObject";
	private Class<?> superClass;
	private String superClassName;
	private String superInitArgDesc;
	private Class<?> orgClass;
	private String orgClassName;
	private String orgClassDesc;
	private String[] orgClssIfs;

	private String wpClassName;
	private String wpClassDesc;
	private String wpSrcName;

	private byte[] bytes=null;

	public WrapperCreator(Class<?> template, Class<?> original, String wrapperName) {
		superClass=template;
		superClassName=Type.getInternalName(superClass);
		orgClass=original;
		orgClassName=Type.getInternalName(original);
		orgClassDesc=Type.getDescriptor(original);
		wpClassName=SujiUtil.toInternalName(wrapperName);
		// Swaps the original's internal name inside its descriptor, so original com/a/Foo with
		// wrapper com/x/FooWrapper turns Lcom/a/Foo; into Lcom/x/FooWrapper;, which is used for
		// the this debug variable.
		wpClassDesc=orgClassDesc.replace(orgClassName, wpClassName);
	    // Index just after the last slash, or 0 when there is none: for com/x/FooWrapper it is
	    // 5+1=6, giving FooWrapper.java as the source-file name.
	    int slashIdx=wpClassName.lastIndexOf('/')+1;
		wpSrcName=wpClassName.substring(slashIdx)+".java";

	    HashSet<Class<?>> interfaceMap=new HashSet<>();
		Class<?>[] orgClassIfs=original.getInterfaces();
	    for(int idx=-1;
	        ++idx<orgClassIfs.length;)
		    interfaceMap.add(orgClassIfs[idx]);

	    // Walks each superclass up to Object so interfaces a parent declares are implemented by
	    // the wrapper too; only the interfaces each class declares directly are read.
	    Class<?> superClazz=original.getSuperclass();
	    while(superClazz!=null) {
			Class<?>[] superClassInterfaces=superClazz.getInterfaces();
		    for(int idx=-1;
		        ++idx<superClassInterfaces.length;)
			    interfaceMap.add(superClassInterfaces[idx]);
		    superClazz=superClazz.getSuperclass();
	    }

		orgClassIfs=new Class<?>[interfaceMap.size()];
		interfaceMap.toArray(orgClassIfs);
		orgClssIfs=new String[interfaceMap.size()];
	    for(int ifIdx=-1;
	        ++ifIdx<orgClassIfs.length;)
		    orgClssIfs[ifIdx]=Type.getInternalName(orgClassIfs[ifIdx]);

	    // Requires the template to have a public constructor whose first parameter is the wrapped
	    // object; that parameter's type becomes the generated constructor's only parameter and the
	    // type read for orgObject.
	    Constructor<?>[] srcConstructors=
	    		template.getConstructors();
	    Class<?>[] srcInitArgs=srcConstructors[0].
	    		getParameterTypes();

	    superInitArgDesc=Type.getDescriptor(
	    		srcInitArgs[0]);

	}

	public byte[] create(int writeFlags) throws Exception {
		// Returns the bytes cached by an earlier call, so a later writeFlags value has no effect.
		if(this.bytes!=null)
			return this.bytes;

		ClassWriter classWriter=new ComputeClassWriter(
				writeFlags, this.orgClass.getClassLoader());

		classWriter.visit(Config.asmClassVer, ACC_PUBLIC+ACC_SUPER, wpClassName, null,
				superClassName, orgClssIfs);

		classWriter.visitSource(wpSrcName, null);

		String constructorDesc="("+superInitArgDesc+")V";
		MethodVisitor methodVisitor=classWriter.visitMethod(
				ACC_PUBLIC, "<init>", constructorDesc, null, null);
		methodVisitor.visitCode();
		Label label0=new Label();
		methodVisitor.visitLabel(label0);
		methodVisitor.visitLineNumber(9, label0);
		// Loads this and the single argument, then runs the template constructor with the same
		// descriptor; the generated constructor does nothing else.
		methodVisitor.visitVarInsn(ALOAD, 0);

		methodVisitor.visitVarInsn(ALOAD, 1);
		methodVisitor.visitMethodInsn(INVOKESPECIAL, superClassName, "<init>",
				constructorDesc, false);

		Label label1=new Label();
		methodVisitor.visitLabel(label1);
		methodVisitor.visitLineNumber(10, label1);
		methodVisitor.visitInsn(RETURN);
		Label label2=new Label();
		methodVisitor.visitLabel(label2);
		methodVisitor.visitLocalVariable("this", wpClassDesc, null, label0,
				label2, 0);
		methodVisitor.visitLocalVariable("org", superInitArgDesc,
				null, label0, label2, 1);
		methodVisitor.visitMaxs(2, 2);
		methodVisitor.visitEnd();

		//add method
		Method[] orgClassMethods=orgClass.getMethods();
	    // getMethods yields the original's public methods including inherited ones, while
	    // getMethod on the template matches by name and parameter types only, so a method the
	    // template already exposes publicly, such as toString from Object, is not wrapped.
	    for(int mIdx=-1;
	        ++mIdx<orgClassMethods.length;)
	    	try {
	    		superClass.getMethod(orgClassMethods[mIdx].getName(),
	    				orgClassMethods[mIdx].getParameterTypes());
	    	}catch(NoSuchMethodException e){
		    	createWrappedMethod(orgClassMethods[mIdx], classWriter, orgClass);
	    	}

		classWriter.visitEnd();
	    this.bytes=classWriter.toByteArray();
	    if(Config.asmDumpClass && bytes!=null)
	    	ClassHelper.dumpToClass((Logger)SujiMain.instance.getLogger(),
	    			wpClassName, bytes);
	    return bytes;
	}

	/**
	 * Emits a public method with the original's name, descriptor and throws clause. For an
	 * instance method it loads orgObject and casts it to the original; it then pushes every
	 * argument and returns the call's result.
	 */
	private void createWrappedMethod(Method orgMethod,
		ClassVisitor cv, Class<?> orgClazz) {
		String methodName=orgMethod.getName();
		String methodDesc=Type.getMethodDescriptor(orgMethod);
		Type[] argTypes=Type.getArgumentTypes(orgMethod);
		Type rtnType=Type.getReturnType(orgMethod);

		Class<?>[] exceptions=orgMethod.getExceptionTypes();
		String[]   exNames=new String[exceptions.length];
	    for(int ex=-1;
	        ++ex<exceptions.length;)
	    	exNames[ex]=Type.getInternalName(exceptions[ex]);

		// Declared as an instance method even for a static original; for that case the call below
		// uses INVOKESTATIC and no receiver is loaded.
		MethodVisitor mv=cv.visitMethod(ACC_PUBLIC, methodName, methodDesc, 
				null, exNames);

		mv.visitCode();
		Label l0=new Label();
		mv.visitLabel(l0);

		// Both start at 1 for slot 0 holding this and, for instance calls, the receiver pushed on
		// the stack.
		int maxStack=1; //at least
		int maxLocal=1; //at least

		boolean isStatic = Modifier.isStatic(orgMethod.getModifiers());
		if(!isStatic) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, superClassName, ORG_OBJ_FIELD_NAME,
					superInitArgDesc);
			mv.visitTypeInsn(CHECKCAST, orgClassName);
		}

	    if(argTypes!=null) {
		    // Slot 0 holds this, so arguments start at slot 1, and long and double take two slots;
		    // for (int, long, Object) this emits ILOAD 1, LLOAD 2, ALOAD 4 and ends with maxStack
		    // and maxLocal both 5.
		    int varIdx=1; 
		    for(int aIdx=-1;
		        ++aIdx<argTypes.length;)  switch(argTypes[aIdx].getSort()) {
				case Type.BOOLEAN:
				case Type.BYTE:
				case Type.CHAR:
				case Type.SHORT:
				case Type.INT:
					maxStack++;
					maxLocal++;
					mv.visitVarInsn(ILOAD, varIdx++);
					continue;
				case Type.FLOAT:
					maxStack++;
					maxLocal++;
					mv.visitVarInsn(FLOAD, varIdx++);
					continue;
				case Type.LONG:
					maxStack+=2;
					maxLocal+=2;
					mv.visitVarInsn(LLOAD, varIdx++);
					varIdx++;		      
					continue;
				case Type.DOUBLE:
					maxStack+=2;
					maxLocal+=2;
					mv.visitVarInsn(DLOAD, varIdx++);
					varIdx++;
					continue;
				case Type.OBJECT:
				case Type.ARRAY:
					maxStack++;
					maxLocal++;
					mv.visitVarInsn(ALOAD, varIdx++);
					continue;
				default:
					continue;
		    }
	    }

		mv.visitMethodInsn(isStatic ? INVOKESTATIC : INVOKEVIRTUAL, orgClassName, methodName,
				methodDesc, false);

		// Picks the return opcode from the result's sort; boolean, byte, char and short share
		// IRETURN because they are ints on the JVM stack.
		if(rtnType==null) {
			mv.visitInsn(RETURN);
		}else switch(rtnType.getSort()) {
			case Type.VOID:
				mv.visitInsn(RETURN);
				break;
			case Type.BOOLEAN:
			case Type.BYTE:
			case Type.CHAR:
			case Type.SHORT:
			case Type.INT:
				mv.visitInsn(IRETURN);
				break;
			case Type.FLOAT:
				mv.visitInsn(FRETURN);
				break;
			case Type.LONG:
				// A long or double result needs two stack slots even when no argument was pushed,
				// so a static no-argument long method raises maxStack from 1 to 2.
				maxStack=(maxStack<2?2:maxStack);
				mv.visitInsn(LRETURN);
				break;
			case Type.DOUBLE:
				maxStack=(maxStack<2?2:maxStack);
				mv.visitInsn(DRETURN);
				break;
			case Type.OBJECT:
			case Type.ARRAY:
				mv.visitInsn(ARETURN);
				break;
			default:
				mv.visitInsn(ARETURN);
				break;
		}

		Label l1=new Label();
		mv.visitLabel(l1);

		mv.visitLocalVariable("this", wpClassDesc, null, l0, l1, 0);
		// The debug names local1, local2 and so on must use the same slot numbering as the loads
		// above, so both loops advance by two for long and double.
		int localValueIdx=1;
	    if(argTypes!=null)
	    	for(int aIdx=-1;
	    		++aIdx<argTypes.length;) {
	    		mv.visitLocalVariable("local"+(aIdx+1),
	    			argTypes[aIdx].getDescriptor(),
	    			null, l0, l1, localValueIdx);
		    	switch(argTypes[aIdx].getSort()) {
						case Type.DOUBLE:
						case Type.LONG:
							localValueIdx+=2;
							break;
						default:
							localValueIdx++;
							break;
	    		}
	    	}
    	mv.visitMaxs(maxStack, maxLocal);
    	mv.visitEnd();
	}
}
