/*
 * Tracks live objects through weak references so that an object garbage collected while still
 * registered can be reported to the subclass through onLeak. Each meter adds itself to a static
 * list when it is constructed. A daemon thread, started when the class loads, wakes every 10
 * seconds and drains each meter's reference queue. References are keyed by identity hash and
 * compare their referents, so a lookup by the raw object works through a temporary probe
 * reference. When localGc polls an enqueued reference that is still in the map, it removes it and
 * counts it as a leak.
 */
package com.zentenia.bpmagent;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.concurrent.ConcurrentHashMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public abstract class ResourceMeter<T> {
	public static abstract class ResourceReference<O> extends WeakReference<O> {
		private int hashCode;

		public ResourceReference(O resource, ReferenceQueue<O> queue) {
			// The identity hash is fixed at construction and does not depend on the object's own
			// hashCode, so the key's hash stays the same after the referent is cleared.
			this(System.identityHashCode(resource), resource, queue);
		}

		public ResourceReference(int id, O resource, ReferenceQueue<O> queue) {
			super(resource, queue);
			this.hashCode = id;
		}

		/**
		 * Returning the stored hash keeps map lookups working after get() starts returning null.
		 */
		public final int hashCode() {
			return this.hashCode;
		}

		public final boolean equals(Object obj) {
			if (obj == null) return false;
			// The identity check lets a cleared reference still match its own map entry when it
			// comes off the queue.
			if (this == obj) return true;
			// Referents are compared with ==, so a probe wrapping the same object matches the
			// stored key, and so does the bare object.
			if (obj instanceof WeakReference)
				return super.get() == ((WeakReference<?>) obj).get();
			else
				return super.get() == obj;
		}

		public String toString() {
			Object obj = super.get();
			return String.format("%s (refer to %s)", super.toString(), obj != null ? obj.toString() : null);
		}
	}

	/**
	 * Built with a null queue, so it serves only as a lookup probe and is never enqueued.
	 */
	private final class defResourceReference<O> extends ResourceReference<O> {
		public defResourceReference(O resource, ReferenceQueue<O> queue) {
			super(resource, queue);
		}
	}

	/**
	 * Every constructed meter, guarded by synchronizing on the list itself; the collector thread
	 * walks it.
	 */
	private final static ArrayList<ResourceMeter<?>> meterList = new ArrayList<ResourceMeter<?>>();
	/**
	 * Key and value are the same reference, so putIfAbsent can hand back the reference already
	 * registered.
	 */
	private final ConcurrentHashMap<ResourceReference<T>, ResourceReference<T>> resourceMap = new ConcurrentHashMap<ResourceReference<T>, ResourceReference<T>>();
	/**
	 * Subclasses pass this queue when they build references; localGc drains it.
	 */
	protected final ReferenceQueue<T> refQueue = new ReferenceQueue<T>();
	private final int METER_SIZE_LIMIT = 100_000;
	private long lastGcTime;

	private long lastMsgTime = System.currentTimeMillis();
	private int gcCount = 0;
	
	public static class ResouceNotFoundException extends Exception {
		private static final long serialVersionUID = 3448265711175754679L;
		public ResouceNotFoundException(String message) {
			super(message);
		}
		public ResouceNotFoundException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	protected final Logger logger;

	protected ResourceMeter(Logger logger) {
		this.logger = logger;
		synchronized (meterList) {
			meterList.add(this);
		}
	}

	public final ResourceReference<T> addResource(ResourceReference<T> newResRef) {
		// With config status 0 nothing is stored, and the caller gets its own reference back.
		if (AgentConfig.getConfig().status == 0) return newResRef;
		// At 100,000 entries the queue is drained first; if the map is still full, the reference
		// is returned unregistered with a warning.
		if (resourceMap.size() >= METER_SIZE_LIMIT) {
			gc();
			if (resourceMap.size() >= METER_SIZE_LIMIT) {
				logger.warn("[Meter] Maximum size exceeded. meter: {} limit: {}", this.getClass().getSimpleName(), METER_SIZE_LIMIT);
				return newResRef;
			}
		}
		// On a duplicate the earlier reference is returned, so repeated adds of one object all
		// share the first reference.
		ResourceReference<T> resRef = resourceMap.putIfAbsent(newResRef, newResRef);
		if (resRef != null) return resRef; else  return newResRef;
	}

	public final ResourceReference<T> removeResource(ResourceReference<T> resRef) {
		return resourceMap.remove(resRef);
	}

	public ResourceReference<T> removeResource(T resource) {
		if(resource == null) return null;
		return resourceMap.remove(new defResourceReference<T>(resource, null));
	}

	public ResourceReference<T> getResource(T resource) {
		if(resource == null) return null;
		return resourceMap.get(new defResourceReference<T>(resource, null));
	}

	public boolean isContains(T resource) {
		return isContains(new defResourceReference<T>(resource, null));
	}

	@SuppressWarnings("unchecked")
	public final boolean isContains(ResourceReference<T> resRef) {
		if(resRef == null) return false;
		return resourceMap.containsKey(resRef);
	}

	protected final int size() {
		return resourceMap.size();
	}

	/**
	 * Draining first keeps references that are already enqueued out of the count.
	 */
	public int getCount() {
		localGc();
		return resourceMap.size();
	}

	@SuppressWarnings("unchecked")
	public final ResourceReference<T>[] toArray() {
		// collect removed resource
		localGc();
		return resourceMap.values().toArray(new ResourceReference[resourceMap.size()]);
	}

	protected int gc() {
		return localGc();
	}

	/**
	 * Synchronized so the collector thread and callers of getCount or toArray never drain the
	 * queue at the same time. A polled reference counts as a leak only if it was still in the map,
	 * so one removed earlier through removeResource is not reported. gcCount accumulates across
	 * calls and is logged and reset at most once per 10 minutes. For example, 3 leaks 5 minutes
	 * after the last message return 3 with no log.
	 */
	private final synchronized int localGc() {
		long now = System.currentTimeMillis();
		lastGcTime = now;
		ResourceReference<T> collectedRefer;
		while ((collectedRefer = (ResourceReference<T>) this.refQueue.poll()) != null ) {
			ResourceReference<T> leakRefer = removeResource(collectedRefer);
			if(leakRefer != null){
				gcCount++;
				onLeak(leakRefer);
			}
		}
		if (gcCount > 0 && (now - lastMsgTime) > (10 * 60000)) { // 10min
			logger.debug("[{}] Garbage collected. count : {}, remaining : {}", getClass().getSimpleName(), gcCount, size());
			gcCount = 0;
			lastMsgTime = now;
		}
		return gcCount;
	}

	/**
	 * Called from localGc while the meter's lock is held, once for each registered reference whose
	 * referent was collected.
	 */
	public abstract void onLeak(ResourceReference<T> resourceReference);

	public static class GarbageCollector implements Runnable {
		private final long INTERVAL = 10_000; // 10 sec

		private boolean run = true;

		public void run() {
			// An interrupt only restarts the sleep; the loop ends only after setRun(false).
			while (run) {
				try {
					Thread.sleep(INTERVAL);
				} catch (InterruptedException ignored) { /* NOP */
					continue;
				}
				long now = System.currentTimeMillis();
				Logger logger = null;
				try {
					synchronized (meterList) {
						Iterator<ResourceMeter<?>> meterIterator = meterList.iterator();
						while (meterIterator.hasNext()) {
							ResourceMeter<?> meter = meterIterator.next();
							logger = meter.logger;
							// Meters drained within the last interval by getCount or toArray are
							// skipped. gc() may be overridden.
							if ((now - meter.lastGcTime) >= INTERVAL) {
								meter.gc();
							}
							// This runs only if the overridden gc() left lastGcTime unchanged;
							// localGc itself sets lastGcTime to at least now.
							if ((now - meter.lastGcTime) >= INTERVAL) {
								meter.localGc();
							}
						}
					}
				} catch (ConcurrentModificationException ignored) { /* NOP */
				} catch (Throwable t) {
					// Uses the logger of the last meter visited before the failure.
					if (logger != null) logger.error("Garbage collection error. {}", t);
					t.printStackTrace();
				}
			}
		}

		public void setRun(boolean run) {
			this.run = run;
		}

	}

	static {
		// One daemon thread per class load, so it never keeps the JVM alive; its priority comes
		// from the agent config.
		Thread garbageCollector = new Thread(BpmBase.BPM_GROUP, new GarbageCollector(), "[BPM] GC");
		garbageCollector.setDaemon(true);
		garbageCollector.setPriority(AgentConfig.getConfig().priority);
		garbageCollector.start();
	}
}
