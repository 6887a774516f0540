/*
 * Builds BpmCache instances through one shared factory object, sized by the caller.
 */
package com.zentenia.bpmcommon.cache;

/** Makes the named caches. */
public class BpmCacheFactory {

	private static final BpmCacheFactory instance = new BpmCacheFactory();

	public static BpmCacheFactory getInstance() {
		return instance;
	}

	public <K, V> BpmCache<K, V> getCache(String name, int maxSize) {
		// A new cache on every call, even for a name used before; it starts with room for 16
		// entries.
		return new BpmCache<K, V>(name, 16, maxSize);
	}

	public <K, V> BpmCache<K, V> getCache(String name, int initialSize, int maxSize) {
		return new BpmCache<K, V>(name, initialSize, maxSize);
	}
}
