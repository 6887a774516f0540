package com.zentenia.bpmcommon.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache of at most maxSize entries that drops the least recently used one. Null
 * values are kept, and isContain reports their keys.
 */
public class BpmCache<K, V> {

	private final String name;
	private final Map<K, V> map;

	BpmCache(String name, int initialSize, final int maxSize) {
		this.name = name;
		this.map = new LinkedHashMap<K, V>(initialSize, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	/** Puts value unless key is there; returns the value already there, or null when put. */
	public synchronized V putIfAbsent(K key, V value) {
		if (map.containsKey(key))
			return map.get(key);
		map.put(key, value);
		return null;
	}

	public synchronized boolean isContain(K key) {
		return map.containsKey(key);
	}

	@Override
	public String toString() {
		return "BpmCache[" + name + "]";
	}
}
