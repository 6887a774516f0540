/*
 * Tracks live `Collection` and `Map` objects through weak references kept by the `ResourceMeter`
 * base. Each tracked object gets a `CollectionObjInfo` holding its size baselines, its last access
 * and its capture stack. `gc` first runs the base sweep. At most once per 5-second interval it
 * also scans every entry: it drops small or vanished collections and raises a `forsakenColl` issue
 * for large ones idle past the access threshold. `sendIssue` formats forsaken, big and expanding
 * issues, hands them to `Bpm.instance` and remembers the last one per entry. The remaining methods
 * produce dumps and protobuf listings, flag stack tracing by id, and reset the delta baseline.
 */
package com.zentenia.bpmagent.collection;

import static java.lang.System.currentTimeMillis;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.dump.Dump;
import com.zentenia.bpmagent.dump.DumpObject;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.DateUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.ArrayList;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CollectionObjMeter extends ResourceMeter<Object> {
	public static CollectionObjMeter instance = null;
	
	public static void init(Logger logger) {
		// A second `init` is logged and ignored, keeping the first instance.
		if (instance != null) {
			LogUtil.shouldNotHappen(logger);
			return;
		}
		instance = new CollectionObjMeter(logger);
	}
	
	private long lastFullGcTime = currentTimeMillis();
	private final long FULL_GC_INTERVAL = 5 /*sec*/ * 1000;
	
	private CollectionObjMeter(Logger logger) {
		super(logger);
	}

	public static class CollectionObjInfo extends ResourceReference<Object> implements DumpObject {
		public int id;
		public String className;
		public Throwable stack;
		public long stackTime;
		public boolean onTrace;
		public boolean onCheck;
		public long lastAccTime;
		public long lastAccTrId;
		public Tracer2.Application lastAccApp;
		public final long trStartTime;
		public int markSize;
		public GPB.Issue.Builder lastIssue = null;
		
		public int preExpandIsueSize;
		public long preExpandIssueTime;
		public int nextExpandIssueSize;
		
		public CollectionObjInfo(Object obj, ReferenceQueue<Object> queue) {
			super(obj, queue);
			// Taken from the reference's `hashCode`; `setCollectionStackTrace` finds the entry by
			// this number.
			this.id = super.hashCode();
			this.className = obj.getClass().getName();
			this.markSize = 0;
			this.trStartTime = currentTimeMillis();
			this.lastAccTime = this.trStartTime;
			this.lastAccTrId = 0;
			this.onCheck = true;
			this.onTrace = true;
			
			this.preExpandIssueTime = currentTimeMillis();
			// Starting point for expansion issues; the first expansion threshold is the size
			// threshold times the ratio, e.g. 1000 × 2.0 = 2000.
			this.preExpandIsueSize = CollectionObjMeter.invokeGetSize(obj);
			AgentConfig config = AgentConfig.getConfig();
			this.nextExpandIssueSize = (int) (config.collSizeThreshold * config.collSizeExpandRatio);
		}
		
		/**
		 * Returns -1 once the collection has been collected, and also when `invokeGetSize` cannot
		 * read the size.
		 */
		public int getSize() {
			Object obj = super.get();
			if (obj == null) {
				return -1;
			} else {
				return CollectionObjMeter.invokeGetSize(obj);
			}
		}
		
		public int[] getSizes() {
			Object obj = super.get();
			if (obj == null) {
				return null;
			} else {
				int size = CollectionObjMeter.invokeGetSize(obj);
				// The second value is growth since the last `resetMarkSize`; size 150 with mark
				// 100 gives 50.
				return new int[]{size, size - this.markSize};
			}
		}

		@Override
		public String getDumpText() {
			Object coll = super.get();
			// A collected entry yields no text.
			if (coll == null) return null;
			
			Dump.StackTraceDump stackDump = new Dump.StackTraceDump(this.stackTime, this.stack);
			int size = invokeGetSize(coll);
			
			return new StringBuilder()
			.append("[INFO]").append("\n").append("\n")
			.append("ID: ").append(this.id)
			.append(", Class: ").append(this.className)
			.append(", Traced: ").append(DateUtil.changeMilli2Format(this.trStartTime))
			.append(", Size: ").append(size)
			.append(", Size(d): ").append(size - this.markSize)
			.append(", Last Access: ").append(this.lastAccTime)
			.append(", App: ").append(this.lastAccApp != null ? (Object) this.lastAccApp : "<Unknwon>")
			.append("\n")
			.append("\n").append("[STACK]").append("\n").append("\n")
			.append(stackDump.getDumpText())
			.toString();
		}
	}
	
	public CollectionObjInfo addResource(Object coll) {
		// Registers the wrapper on the meter's `refQueue` before the base class stores it.
		return (CollectionObjInfo) super.addResource(new CollectionObjInfo(coll, refQueue));
	}
	
	@Override
	public int gc() {
		final long now = currentTimeMillis();
		int gcCount = super.gc();
		
		// The base sweep runs on every call; the full scan below waits until `FULL_GC_INTERVAL`
		// has passed since the last full scan.
		if (now - lastFullGcTime < FULL_GC_INTERVAL) return gcCount;
		
		AgentConfig config = AgentConfig.getConfig();
		final int sizeThreshold = config.collSizeThreshold;
		final long accThreshold = config.collAccThreshold;
		
		CollectionObjInfo collObjInfo;
		Object collObj;
		ArrayList<Object> remove = new ArrayList<>();
		WeakReference<Object>[] objRefs = super.toArray();
		for (WeakReference<Object> objRef : objRefs) {
			collObjInfo = (CollectionObjInfo) objRef;
			if (collObjInfo != null) {
				collObj = collObjInfo.get();
				// A size threshold of 0 sends every entry, including those whose collection has
				// gone, to the removal list.
				if (collObj != null && sizeThreshold != 0 && invokeGetSize(collObj) >= sizeThreshold) {
					// A forsaken issue is raised only when the entry's last issue was not already
					// `forsakenColl`. Example: threshold 60000 ms and last access 90 s ago gives
					// an issue.
					if (accThreshold > 0 && currentTimeMillis() - collObjInfo.lastAccTime > accThreshold 
							&& (collObjInfo.lastIssue == null || collObjInfo.lastIssue.getType() != GPB.IssueType.forsakenColl)) {
						sendIssue(collObjInfo,
								GPB.IssueType.forsakenColl);
						continue;
					} else {
						collObjInfo.onCheck = true;
					}
				} else {
					remove.add(collObj);
				}
			}
		}
		
		// Removal happens after the scan, and each successful removal is added to the count the
		// base sweep returned.
		if (remove.size() > 0) {
			for (Iterator<Object> rmItor = remove.iterator(); rmItor.hasNext();) {
				if (super.removeResource(rmItor.next()) != null) {
					++gcCount;
				}
			}
		}
		
		if (gcCount > 0) {
			logger.debug("[{}] Garbage collected. count : {}, remaining : {}", new Object[]{getClass().getSimpleName(), Integer.valueOf(gcCount), Integer.valueOf(size())});
		}
		lastFullGcTime = now;
		return gcCount;
	}
	
	@Override
	public int getCount() {
		// Runs `gc` first so the count reflects the latest sweep, within the interval limit.
		gc();
		return super.size();
	}
	
	@Override
	public void onLeak(ResourceReference<Object> reference) {
	}
	
	/**
	 * Accepts only `Collection` or `Map` and throws `IllegalArgumentException` for anything else;
	 * returns -1 if `size()` throws `UnsupportedOperationException`.
	 */
	public static int invokeGetSize(Object c) {
		try {
			if (c instanceof Collection<?>) {
				return ((Collection<?>) c).size();
			} else if (c instanceof Map<?, ?>) {
				return ((Map<?, ?>) c).size();
			} else {
				throw new IllegalArgumentException("Not an instance of collection or map. " + c.getClass());
			}
		} catch (UnsupportedOperationException unop) {
			return -1;
		}
	}

	public Dump getDump() {
		gc();
		Dump dump = new Dump("COLLECTION DUMP");
		
		WeakReference<Object>[] objRefs = super.toArray();
		for (WeakReference<Object> objRef : objRefs) {
			if (objRef != null && objRef.get() != null) {
				dump.add((CollectionObjInfo) objRef);
			}
		}
		return dump;
	}
	
	public GPB.Issue.Builder sendIssue(
			CollectionObjInfo info, GPB.IssueType type) {
		
		try {
			// Over the issue limit, a bare builder with id 0 is returned; it is not sent and
			// `lastIssue` is left unchanged.
			if (Bpm.instance.exceededIssueLimit()) {
				return GPB.Issue.newBuilder().setId(0).setType(type);
			}
			
			AgentConfig config = AgentConfig.getConfig();
			GPB.Issue.Builder issue = GPB.Issue.newBuilder()
			.setId(Bpm.instance.ig2.newId())
			.setOccurredAt(currentTimeMillis())
			.setStacktrace(StringUtil.getFilteredStack(info.stack, "com.zentenia", config.stackDepthLimit))
			.setClassName(StringUtil.getString(info.className));
			
			if (type == GPB.IssueType.forsakenColl) {
				issue.setType(GPB.IssueType.forsakenColl)
				.setMsg(String.format("Obj: %s, LastAccess: %s, Time-Threshold: %d ms, Size: %d", 
						SujiUtil.objShortInfo(info.get()), 
						DateUtil.changeMilli2Format(info.lastAccTime),
						config.collAccThreshold,
						info.getSizes()[0])
						);
			} else if (type == GPB.IssueType.bigColl) {
				issue.setType(GPB.IssueType.bigColl)
				.setMsg(String.format("Obj: %s, Size: %d, Size-Threshold: %d", 
						SujiUtil.objShortInfo(info.get()), 
						info.getSize(), 
						config.collSizeThreshold)
						);
			} else if (type == GPB.IssueType.expandingColl) {
				int size = info.getSizes()[0];
				long now = currentTimeMillis();
				int threshold = info.nextExpandIssueSize;
				long elpased = now - info.preExpandIssueTime;
				int increased = size - info.preExpandIsueSize;
				// A shrink sends nothing and keeps the old baseline. Example: 1200 → 2500 reports
				// 1300, then the baseline becomes 2500 and, with ratio 2.0, the threshold goes
				// from 2000 to 4000.
				if (increased < 0) return null;
				
				issue.setType(GPB.IssueType.expandingColl)
				.setMsg(String.format("Obj: %s, Increased-Size: %d -> %d (%d), Size-Threshold: %d, Elapsed: %d ms", 
						SujiUtil.objShortInfo(info.get()), 
						info.preExpandIsueSize, 
						size, 
						increased, 
						threshold, 
						elpased));
				
				info.preExpandIssueTime = now;
				info.preExpandIsueSize = size;
				info.nextExpandIssueSize = (int) (info.nextExpandIssueSize * config.collSizeExpandRatio);
			}
			
			if (info.lastAccApp != null) {
				issue.setAppName(info.lastAccApp.toString());
				// The trace id is attached only when positive and the application is resolved.
				if (info.lastAccTrId > 0 && info.lastAccApp.isResolved()) {
					issue.setTrId(info.lastAccTrId);
				}
			}
			
			Bpm.instance.onIssue(issue);
			// `gc` reads this to avoid repeating a forsaken issue.
			info.lastIssue = issue;
			return issue;
		} catch (Throwable t) {
			logger.error("Internal Error", t);
			return null;
		}
	}

	public GPB.ResColl.Builder getCollObjDataList() {
		GPB.ResColl.Builder listData = GPB.ResColl.newBuilder();
		
		WeakReference<Object>[] objRefs = super.toArray();
		for (WeakReference<Object> objRef : objRefs) {
			// Collected entries return null from `createCollObjData` and are skipped.
			if (objRef != null) {
				CollectionObjInfo info = (CollectionObjInfo) objRef;
				GPB.ResCollInfo.Builder data = createCollObjData(info);
				if (data != null) {
					listData.addInfo(createCollObjData(info));
				}
			}
		}
		return listData;
	}
	
	private GPB.ResCollInfo.Builder createCollObjData(CollectionObjInfo info) {
		Object collObj = info.get();
		if (collObj == null) {
			return null;
		}
		int[] size = info.getSizes();
		GPB.ResCollInfo.Builder data = GPB.ResCollInfo.newBuilder()
		.setId(info.id)
		.setClassname(info.className)
		.setSize(size[0])
		.setCreatedAt(info.trStartTime)
		.setLastAccess(info.lastAccTime)
		.setDeltaSize(size[1]);
		
		GPB.ResStackTraceInfo.Builder stackData = GPB.ResStackTraceInfo.newBuilder();
		// "Requested" mirrors `onTrace`; "collected" is true only once a stack has actually been
		// captured.
		stackData.setRequested(info.onTrace);
		if (info.stack == null) {
			stackData.setCollected(false);
		} else {
			stackData.setCollected(true)
			.setStacktraceAt(info.stackTime)
			.setStacktrace(StringUtil.getFilteredStack(info.stack, "com.zentenia", AgentConfig.getConfig().stackDepthLimit));
		}
		data.setStacktrace(stackData);
		return data;
	}

	public void setCollectionStackTrace(long id) throws ResouceNotFoundException {
		WeakReference<Object>[] objRefs = super.toArray();
		for (WeakReference<Object> objRef : objRefs) {
			if (objRef != null) {
				CollectionObjInfo meta = (CollectionObjInfo) objRef;
				// The first entry whose `id` matches is flagged; if none matches,
				// `ResouceNotFoundException` is thrown.
				if (meta.id == id) {
					meta.onCheck = true;
					meta.onTrace = true;
					return;
				}
			}
		}
		throw new ResouceNotFoundException("Collection information not found. id: " + id);
	}

	public boolean resetMarkSize() {
		WeakReference<Object>[] objRefs = super.toArray();
		for (WeakReference<Object> objRef : objRefs) {
			if (objRef != null) {
				CollectionObjInfo meta = (CollectionObjInfo) objRef;
				Object collObj = meta.get();
				if (collObj != null) {
					// Sets the baseline for the delta sizes reported later by `getSizes` and the
					// dumps; entries that are already collected keep their old mark.
					meta.markSize = invokeGetSize(collObj);
				}
			}
		}
		return true;
	}

}
