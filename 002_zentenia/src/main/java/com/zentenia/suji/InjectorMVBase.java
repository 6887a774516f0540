/*
 * Base for ASM method visitors that pass each visit on to a wrapped visitor. Subclasses supply the
 * abstract visit hooks. The constructor fixes the names that identify the method being visited.
 */
package com.zentenia.suji;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public abstract class InjectorMVBase extends MethodVisitor implements Opcodes {
	public final String className;
	public final String methodName;
	public final String methodFullName;  
	
	abstract public void orgVisitVarInsn(final int opcode, final int var, final int tag);
	abstract public void orgVisitLabel(final Label label);
	abstract public void orgVisitInsn(final int opcode);
	abstract public void visitInjectedFrame(final Object[] args0);
	abstract public void visitGetArg(final int j);
	abstract public void visitGetArgs();
	abstract public void visitGetReturn();
	abstract public void visitBox(final Type returnType);
		
	protected InjectorMVBase(
			final int asmVersion, 
			final MethodVisitor mv,
			final String clsNm,
			final String methodName,
			final Type methodType,
			final boolean isStatic
			) {
		super(asmVersion, mv);
		
		this.className = clsNm;
		this.methodName = methodName + methodType.getDescriptor();
		// The name is the class name, then a separator, then the method name and descriptor. The
		// separator is "." for static methods and "#" otherwise: class "a/B", method "run" and
		// "()V" give "a/B.run()V" or "a/B#run()V".
		this.methodFullName = clsNm + (isStatic ? "." : "#") + this.methodName;
	}

}
