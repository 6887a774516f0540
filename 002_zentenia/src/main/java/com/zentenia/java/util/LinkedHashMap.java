package com.zentenia.java.util;

/**
 * Behaves as java.util.LinkedHashMap; implementing LocalObjectIf marks instances as local.
 */
public class LinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> implements LocalObjectIf {

	public LinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	private static final long serialVersionUID = -5285146254727651375L;
}
