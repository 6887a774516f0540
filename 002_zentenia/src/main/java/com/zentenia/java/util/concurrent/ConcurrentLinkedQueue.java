/*
 * java.util.concurrent.ConcurrentLinkedQueue tagged with LocalObjectIf; both constructors delegate
 * directly to the superclass, so ordering and thread-safety behaviour are inherited unchanged.
 */
package com.zentenia.java.util.concurrent;

import com.zentenia.java.util.LocalObjectIf;

import java.util.Collection;

public class ConcurrentLinkedQueue<E> extends java.util.concurrent.ConcurrentLinkedQueue<E> implements LocalObjectIf {

	public ConcurrentLinkedQueue() {
		super();
	}

	public ConcurrentLinkedQueue(Collection<? extends E> c) {
		super(c);
	}
	
	private static final long serialVersionUID = 8043508742364742904L;
}
