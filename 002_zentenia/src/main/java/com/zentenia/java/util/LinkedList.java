/*
 * java.util.LinkedList tagged with LocalObjectIf; all behaviour is inherited unchanged.
 */
package com.zentenia.java.util;

public class LinkedList<E> extends java.util.LinkedList<E> implements LocalObjectIf {

	private static final long serialVersionUID = -3815937146613054460L;
}
