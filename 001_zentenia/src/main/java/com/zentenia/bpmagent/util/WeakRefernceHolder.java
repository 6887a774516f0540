/*
 * Associates values with objects without keeping those objects alive. Each stored key is a weak
 * reference registered with a shared queue. Every public method except isContain first drains that
 * queue and removes the entries whose referents were collected. When the logger is at debug level,
 * the number removed is logged at most every ten minutes.
 */
package com.zentenia.bpmagent.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.concurrent.ConcurrentHashMap;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class WeakRefernceHolder<T, V> {
	private ReferenceQueue<T> queue = new ReferenceQueue<>();
	private final Map<ReferentKey, V> referents = new ConcurrentHashMap<>();
	private Logger logger;
	private boolean enableDebug =false;
	
	public WeakRefernceHolder(Logger logger) {
		this.logger = logger;
		if(logger != null) {
			Level logLevel = logger.getEffectiveLevel();
			// TRACE also enables it, since its levelInt is below DEBUG_INT.
			if(logLevel != null && logLevel.levelInt <= Level.DEBUG_INT) enableDebug = true;
		}
	}
	private class ReferentKey extends WeakReference<T> {
		int hash = 0;

		private ReferentKey(T referent) {
			this(referent, null);
		}

		private ReferentKey(T referent, ReferenceQueue<T> q) {
			super(referent, q);
			// The identity hash is taken once here, so the key keeps the same hash after its
			// referent is cleared; in practice a lookup therefore matches the same instance, not
			// merely an equal object.
			hash = System.identityHashCode(referent);
		}

		@Override
		public final int hashCode() {
			return hash;
		}

		@Override
		public final boolean equals(Object obj) {
			if(obj == null) return false;
			// After collection get() returns null, so the queued key removed in gc() is matched by
			// this identity check rather than by its referent.
			if (this == obj) return true;

			T referent = super.get();
			if(obj instanceof Reference<?>) {
				@SuppressWarnings("unchecked")
				Object objReferent = ((Reference<T>) obj).get();
				if(referent == objReferent || referent.equals(objReferent)) return true;
			} else {
				if(referent == obj || referent.equals(obj)) return true;
			}
			return false;
		}
	}

	public boolean isContain(T referent) {
		return referents.containsKey(new ReferentKey(referent));
	}
	
	public V put(T referent, V value) {
		gc();
		// Only stored keys carry the queue; the temporary keys built for lookups are never
		// enqueued.
		return referents.put(new ReferentKey(referent, queue), value);
	}

	public V get(T referent) {
		gc();
		return referents.get(new ReferentKey(referent));
	}

	public Collection<V> values() {
		gc();
		return referents.values();
	}

	public Set<ReferentKey> keys() {
		gc();
		return referents.keySet();
	}

	public Set<Map.Entry<ReferentKey, V>> entrySet() {
		gc();
		return referents.entrySet();
	}

	private void gc() {
		Object unreachable;
		while((unreachable = queue.poll()) != null) {
			referents.remove(unreachable);
			gcCount++;
		}
		if(!enableDebug || gcCount ==0) {
			gcCount = 0;
			return;
		}
		long now  = System.currentTimeMillis();
		// 600000 ms is ten minutes; the count keeps accumulating between messages, and the first
		// removal logs at once because lastMsgTime starts at 0.
		if(now - lastMsgTime > 600000L) {
			if(logger != null) logger.debug("[{}] Garbage collected. count : {}, remaining : {}", getClass().getSimpleName(), gcCount, referents.size());
			gcCount = 0;
			lastMsgTime = now;
		}		
	}

	int gcCount = 0;
	long lastMsgTime = 0;
}
