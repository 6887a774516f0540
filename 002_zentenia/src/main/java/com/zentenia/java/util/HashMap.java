/*
 * java.util.HashMap tagged with LocalObjectIf; all behaviour is inherited unchanged.
 */
package com.zentenia.java.util;

public class HashMap<K, V> extends java.util.HashMap<K, V> implements LocalObjectIf {

	private static final long serialVersionUID = 3777203045738622482L;
}
