/*
 * Assigns increasing integer ids to strings and keeps a reverse map from id to string, bounded by
 * least-recently-used eviction. getId truncates the string and looks it up under the lock. A new
 * string gets the next id and is also appended to the builder, so a receiver can learn the
 * mapping; a known string only returns its id.
 */
package com.zentenia.bpmagent;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmcommon.GPB;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.LinkedHashMap;

import java.util.Map;

class StringCache extends LinkedHashMap<String, Integer> {
	StringCache(Logger logger, int maxSize, int maxStringSize) {
		// The true flag selects access order, so the get in getId refreshes an entry's recency.
		super(maxSize, 0.75f, true);
		this.logger = logger;
		this.maxSize = maxSize;
		this.maxStringSize = maxStringSize;
	}

	int getId(String s, GPB.CachedString.Builder out) {
		int l = s.length();
		// Strings sharing their first maxStringSize characters map to one id.
		if (l > this.maxStringSize) s = s.substring(0, maxStringSize);
		synchronized (this.lock) {
			Integer id = get(s);
			if (id == null) {
				// Ids of evicted strings are not reused; only clear resets the counter.
				current++;
				put(s, current);
				reverse.put(current, s);
				out.addId(current).addS(s);
				return current;
			} else {
				return id;
			}
		}
	}
	
	String getString(int id) {
		synchronized (this.lock) {
			return reverse.get(id);
		}
	}

	public void clear() {
		synchronized (this.lock) {
			super.clear();
			reverse.clear();
			current = 0;
			maxed = false;
		}
	}

	/**
	 * Evicts the least recently used entry and its reverse mapping, logging only once until clear.
	 */
	protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
		if (size() > maxSize) {
			if (!maxed) {
				logger.error("StringCache is full. maxSize: {}", maxSize);
				maxed = true;
			}
			reverse.remove(eldest.getValue());
			return true;
		}
		return false;
	}

	private final Logger logger;
	private final Object lock = new Object();
	private HashMap<Integer, String> reverse = new HashMap<Integer, String>();
	private int current = 0;
	private final int maxSize;
	private final int maxStringSize;
	private boolean maxed = false;
	private static final long serialVersionUID = 1L;
}
