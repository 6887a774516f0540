/*
 * Behaves as java.util.concurrent.LinkedBlockingQueue; implementing LocalObjectIf marks instances
 * as local.
 */
package com.zentenia.java.util.concurrent;

import com.zentenia.java.util.LocalObjectIf;

public class LinkedBlockingQueue<E> extends java.util.concurrent.LinkedBlockingQueue<E> implements LocalObjectIf {

	public LinkedBlockingQueue() {
		super();
	}

	/**
	 * Holds at most capacity elements; a capacity below one throws IllegalArgumentException.
	 */
	public LinkedBlockingQueue(int capacity) {
		super(capacity);
	}

	private static final long serialVersionUID = 6924863106389571537L;
}
