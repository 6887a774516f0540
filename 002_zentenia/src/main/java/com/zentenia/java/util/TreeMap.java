package com.zentenia.java.util;

/**
 * Behaves as java.util.TreeMap; implementing LocalObjectIf marks instances as local.
 */
public class TreeMap<K, V> extends java.util.TreeMap<K, V> implements LocalObjectIf {

	private static final long serialVersionUID = 2393750411442373151L;
}
