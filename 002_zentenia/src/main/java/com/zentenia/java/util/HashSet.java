/*
 * java.util.HashSet tagged with LocalObjectIf; all behaviour is inherited unchanged.
 */
package com.zentenia.java.util;

public class HashSet<E> extends java.util.HashSet<E> implements LocalObjectIf {

	private static final long serialVersionUID = 2663221181563743682L;
}
