/*
 * java.util.WeakHashMap tagged with LocalObjectIf; it adds no members at all.
 */
package com.zentenia.java.util;

public class WeakHashMap<K, V> extends java.util.WeakHashMap<K, V> implements LocalObjectIf {

}
