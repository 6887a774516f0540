/*
 * Subclass of java.util.ArrayList tagged with LocalObjectIf; its three constructors pass straight
 * to the superclass and add no behaviour.
 */
package com.zentenia.java.util;

import java.util.Collection;

public class ArrayList<E> extends java.util.ArrayList<E> implements LocalObjectIf {

	public ArrayList() {
		super();
	}

	public ArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	public ArrayList(Collection<E> c) {
		super(c);
	}
	
	private static final long serialVersionUID = 8648987731662795714L;
}
