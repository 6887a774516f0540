package com.zentenia.java.util.concurrent;

import com.zentenia.java.util.LocalObjectIf;

/**
 * Behaves as java.util.concurrent.ConcurrentHashMap; implementing LocalObjectIf marks instances as local.
 */
public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> implements LocalObjectIf {

	private static final long serialVersionUID = -4380744325328470582L;
}
