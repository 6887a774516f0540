/*
 * Describes a value that injected code can reach: its kind (one of the VT constants), its ASM type
 * and its local-slot index. Shared instances for "this" and a caught exception use index -1. A few
 * static type constants and a stack entry for an exception are kept alongside.
 */
package com.zentenia.suji;

import org.objectweb.asm.Type;

public class Variable {

	public Variable(int vt, Type t, int i) {
		this.varType = vt;
		this.type = t;
		this.index = i;
	}

	public String getClassname() {
		return type.getInternalName();
	}

	public final int varType;
	public static final int VT_THIS = 1;
	public static final int VT_ARG = 2;
	public static final int VT_RETURN_VALUE = 3;
	public static final int VT_EXCEPTION = 4;
	public static final int VT_INSERTED_LOCAL = 5;

	public final Type type;
	public final int index;

	// ====================================================================
	public static Type[] emptyTypeArray = new Type[] {};

	/**
	 * Array and method sorts, and void, are rejected; every other sort counts as a valid
	 * local-variable type.
	 */
	public static boolean isValidLocalVarType(Type t) {
		int s = t.getSort();

		if (s == Type.ARRAY || s == Type.METHOD) return false;
		if (t == Type.VOID_TYPE) return false;

		return true;
	}

	public static final Variable varThis = new Variable(VT_THIS, Type.getType(Object.class), -1);
	public static final Variable varException = new Variable(VT_EXCEPTION, Type.getType(Throwable.class), -1);

	public static final Type typeString = Type.getType(String.class);
	public static final Type typeObject = Type.getType(Object.class);
	public static final Type typeObjectNull = Type.getType(Object.class);

	public static final String throwableClassname = varException.type.getInternalName();
	/**
	 * A one-element array holding the Throwable internal name, in the form ASM frame stack entries
	 * use for object types.
	 */
	public static final Object[] exceptionOnStack = new Object[] { varException.getClassname() };
}
