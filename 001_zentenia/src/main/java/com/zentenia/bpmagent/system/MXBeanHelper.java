/*
 * Collects JVM and host metrics through the platform management beans and serves them from one
 * lazily built singleton. init tries to build an IbmMXBeanHelper, falls back to SunMXBeanHelper if
 * that throws anything, applies AgentConfig overrides, and then seeds the CPU-time baseline. The
 * constructor sorts memory pools by name into the MemPoolType map and sorts collectors into major
 * and minor lists; the static pool and GC getters read from these. CPU percentages come from the
 * subclass's load or CPU-time hooks, with SigarHelper as the last fallback, and each percent
 * getter turns itself off for good once every source has failed.
 */
package com.zentenia.bpmagent.system;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.log.CommonLogger;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.LogUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;

public abstract class MXBeanHelper {
	public enum MemPoolType { Eden, Survivor, OldGen, PermGen, Metaspace }
	public enum MemGcType { Major, Minor }

	/**
	 * Holder idiom: the JVM runs init() once, the first time the holder class is touched, under
	 * class-initialization locking. Every static getter goes through it.
	 */
	private static class LazyHolder { static final MXBeanHelper instance = init(); }

	/**
	 * Set to false once every source for that percent has failed. The matching getter then returns
	 * -1 straight away without retrying.
	 */
	private boolean onProcCpuPercent = true;
	private boolean onSystemCpuPercent = true;

	private final OperatingSystemMXBean osBean;
	private final MemoryMXBean memoryBean;
	private final HashMap<MemPoolType, MemoryPoolMXBean> memPoolBeans;
	private final List<GarbageCollectorMXBean> majorGcBeans;
	private final List<GarbageCollectorMXBean> minorGcBeans;
	private final ThreadMXBean threadBean;

	/**
	 * Defaults to the OS bean's processor count, and init replaces it with a positive
	 * availableProcessors setting. It is the divisor in the CPU-time percent.
	 */
	private int cpuCount;
	/**
	 * Baseline pair for the CPU-time path: the nanoTime and process CPU time of the previous
	 * sample, first seeded at the end of init.
	 */
	private long lastCollectedNano;
	private long lastProcessCpuTime;

	/**
	 * When false, which is the default unless config computeCpu says otherwise, the subclass's
	 * process load is tried before the CPU-time delta.
	 */
	private boolean computeCpu = false;
	/**
	 * Multipliers for the process and system percents. Config may only replace them with positive
	 * values.
	 */
	private float cpuWeight = 1.0f;
	private float sysCpuWeight = 1.0f;

	public static MXBeanHelper getInstace() { return LazyHolder.instance; }

	protected MXBeanHelper() {
		this.osBean = ManagementFactory.getOperatingSystemMXBean();

		Logger logger = CommonLogger.getLogger();
		LogUtil.logInfo(logger, null, "[System] OS Bean: {}", osBean.getClass().getName());

		this.memoryBean = ManagementFactory.getMemoryMXBean();

		// Pools are matched by lowercase name substring within heap or non-heap type. A later pool
		// with a matching name overwrites an earlier one, and pools that match nothing are only
		// logged.
		this.memPoolBeans = new HashMap<>();
		List<MemoryPoolMXBean> poolBeans = ManagementFactory.getMemoryPoolMXBeans();
		if(poolBeans != null) {
			for(MemoryPoolMXBean bean : poolBeans) {
				MemoryType type = bean.getType();
				String name = bean.getName().toLowerCase();
				if(type == MemoryType.HEAP) {
					if(name.contains("eden")) {
						this.memPoolBeans.put(MemPoolType.Eden, bean);
					}
					else if(name.contains("survivor")) {
						this.memPoolBeans.put(MemPoolType.Survivor, bean);
					}
					else if(name.contains("old") || name.contains("tenured")) {
						this.memPoolBeans.put(MemPoolType.OldGen, bean);
					}
				}
				else if(type == MemoryType.NON_HEAP) {
					if(name.contains("metaspace")) {
						this.memPoolBeans.put(MemPoolType.Metaspace, bean);
					}
					else if(name.contains("perm")) {
						this.memPoolBeans.put(MemPoolType.PermGen, bean);
					}
				}

				LogUtil.logInfo(logger, null, "[System] Memory Pool: Type={}, Name={}, Class={}", bean.getType(), bean.getName(), bean.getClass().getName());
			}
		}

		this.majorGcBeans = new ArrayList<>();
		this.minorGcBeans = new ArrayList<>();
		List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
		if(gcBeans != null) {
			for(GarbageCollectorMXBean bean : gcBeans) {
				// A collector counts as major only if one of its pool names is the old or tenured
				// generation. All others, including collectors with no pool names and the young
				// collectors (G1's lists the old pool too), count as minor.
				boolean isMajor = false;
				String pNames[] = bean.getMemoryPoolNames();
				if(pNames != null && !bean.getName().matches(".*(Young|Copy|Scavenge|ParNew).*")) {
					for(String pName : pNames) {
						if(pName.toLowerCase().contains("old") || pName.toLowerCase().contains("tenured")) {
							isMajor = true;
							break;
						}
					}
				}

				if(isMajor) {
					this.majorGcBeans.add(bean);
				}
				else {
					this.minorGcBeans.add(bean);
				}
			}
		}

		this.threadBean = ManagementFactory.getThreadMXBean();

		this.cpuCount = osBean.getAvailableProcessors();
	}

	private static MXBeanHelper init() {
		MXBeanHelper helper;

		Logger logger = CommonLogger.getLogger();
		LogUtil.logInfo(logger, null, "[System] java.specification.version = {}", System.getProperty("java.specification.version"));
		LogUtil.logInfo(logger, null, "[System] java.version = {}", System.getProperty("java.version"));
		LogUtil.logInfo(logger, null, "[System] java.runtime.version = {}", System.getProperty("java.runtime.version"));

		try {
			helper = new IbmMXBeanHelper(logger);
		}
		catch(Throwable t) {
			helper = new SunMXBeanHelper(logger);
		}
		LogUtil.logInfo(logger, null, "[System] Helper: {}", helper.getClass().getName());

		AgentConfig config = AgentConfig.getConfig();

		// The current count is passed as the default, so a missing key leaves it unchanged. Zero
		// or negative values are ignored.
		int cpuCount = config.getInt("availableProcessors", helper.cpuCount);
		if(cpuCount > 0) {
			helper.cpuCount = cpuCount;
		}
		LogUtil.logInfo(logger, null, "[System] available processors: {}", helper.cpuCount);

		helper.computeCpu = config.getBoolean("computeCpu", helper.computeCpu);
		LogUtil.logInfo(logger, null, "[System] compute cpu used: {}", helper.computeCpu);

		float cpuWeight = config.getFloat("cpuWeight", helper.cpuWeight);
		if(cpuWeight > 0.0f) {
			helper.cpuWeight = cpuWeight;
			LogUtil.logInfo(logger, null, "[System] cpu weight: {}", helper.cpuWeight);
		}

		float sysCpuWeight = config.getFloat("sysCpuWeight", helper.sysCpuWeight);
		if(sysCpuWeight > 0.0f) {
			helper.sysCpuWeight = sysCpuWeight;
			LogUtil.logInfo(logger, null, "[System] sys cpu weight: {}", helper.sysCpuWeight);
		}

		// Seeded last, so the first CPU-time sample measures from here. Without it, the first
		// delta would run from a zero nanoTime and a zero CPU time.
		helper.lastCollectedNano = System.nanoTime();
		helper.lastProcessCpuTime = helper.getProcessCpuTime();

		return helper;
	}

	/********************************** System **********************************/
	public abstract float getSystemMemoryUsed();
	public abstract float getSwapSpaceUsed();

	public static final int getCputCount() { return LazyHolder.instance.cpuCount; }
	public static final float getSystemLoadAverage() { return (float)(LazyHolder.instance.osBean.getSystemLoadAverage()); }

	/*********************************** CPU ***********************************/
	public final float getProcessCpuPercent() {
		// Tries sources in order and returns the first that works: the subclass load scaled by
		// cpuWeight (skipped when computeCpu is set), then the CPU-time delta since the last
		// sample, then Sigar. Returns -1 when all of them fail.
		if(!onProcCpuPercent)
			return -1.0f;

		if(!computeCpu) {
			float load = getProcessCpuLoad();
			if(load > -1.0f) {
				// Example: a load of 0.37 with weight 1.2 gives 44.4. Results above 100 are capped
				// at 100.
				float pv = load * 100.0f * cpuWeight;
				if(pv > 100.0f)
					return 100.0f;
				else
					return pv;
			}
		}

		long nowNano = System.nanoTime();
		long cpuTime = getProcessCpuTime();
		if(cpuTime > -1) {
			// Example: 0.5 s of CPU over 1 s of wall time on 4 processors with weight 1 gives 0.5
			// * 100 / 4 = 12.5.
			float elapsedNano = nowNano - lastCollectedNano;
			float usedCpuTime = cpuTime - lastProcessCpuTime;

			float pv = ((((usedCpuTime / elapsedNano) * 100.0f) / cpuCount) * cpuWeight);

			// The baseline advances on each read, so each call reports usage since the previous
			// call rather than since startup.
			lastCollectedNano = nowNano;
			lastProcessCpuTime = cpuTime;

			if(pv < 0.0f) {
				return 0.0f;
			}
			else if(pv > 100.0f) {
				return 100.0f;
			}

			return pv;
		}
		else {
			Logger logger = CommonLogger.getLogger();

			// Reached only when the subclass reports a CPU time of -1. getInstace yields null if
			// Sigar could not be built.
			SigarHelper sigar = SigarHelper.getInstace();
			float pCpu = (sigar == null) ? -1.0f : sigar.getProcessCpu();
			if(pCpu > -1.0f) {
				return pCpu;
			}
			else {
				onProcCpuPercent = false;
				LogUtil.logInfo(logger, null, "[System] The method is disabled. MXBeanHelper.getProcessCpuPercent");
				return -1.0f;
			}
		}
	}

	public final float getSystemCpuPercent() {
		if(!onSystemCpuPercent)
			return -1.0f;

		// There is no CPU-time path here. The order is the subclass system load scaled by
		// sysCpuWeight and capped at 100, then Sigar's rounded percent, then -1 with the method
		// disabled.
		float load = getSystemCpuLoad();
		if(load > -1.0f) {
			float pv = load * 100.0f * sysCpuWeight;
			if(pv > 100.0f)
				return 100.0f;
			else
				return pv;
		}
		else {
			Logger logger = CommonLogger.getLogger();

			SigarHelper sigar = SigarHelper.getInstace();
			float cpu = (sigar == null) ? -1.0f : sigar.getSystemCpu();
			if(cpu > -1.0f) {
				return cpu;
			}
			else {
				onSystemCpuPercent = false;
				LogUtil.logInfo(logger, null, "[System] The method is disabled. MXBeanHelper.getSystemCpuPercent");
				return -1.0f;
			}
		}
	}

	public abstract long getProcessCpuTime();
	public abstract float getSystemCpuLoad();
	public abstract float getProcessCpuLoad();

	/******************************** Memory *********************************/
	public static final MemoryUsage getHeapMemoryUsage() { return LazyHolder.instance.memoryBean.getHeapMemoryUsage(); }
	/**
	 * Returns null when no pool matched that type in the constructor.
	 */
	public static final MemoryUsage getMemoryPoolUsage(MemPoolType type) {
		MemoryPoolMXBean bean = LazyHolder.instance.memPoolBeans.get(type);
		return bean != null ? bean.getUsage() : null;
	}

	/**
	 * Covers every collector, since the constructor puts each one into exactly one of the two
	 * lists.
	 */
	public static final long getGcCount() { return getGcCount(MemGcType.Major) + getGcCount(MemGcType.Minor); }
	public static final long getGcCount(MemGcType type) {
		long count = 0;

		if(type == MemGcType.Major) {
			for(GarbageCollectorMXBean bean : LazyHolder.instance.majorGcBeans) {
				count += bean.getCollectionCount();
			}
		}
		else {
			for(GarbageCollectorMXBean bean : LazyHolder.instance.minorGcBeans) {
				count += bean.getCollectionCount();
			}
		}

		return count;
	}

	public static final long getGcTime() { return getGcTime(MemGcType.Major) + getGcTime(MemGcType.Minor); }
	public static final long getGcTime(MemGcType type) {
		long time = 0;

		if(type == MemGcType.Major) {
			for(GarbageCollectorMXBean bean : LazyHolder.instance.majorGcBeans) {
				long t = bean.getCollectionTime();
				// getCollectionTime returns -1 when the time is undefined; such collectors are
				// skipped rather than lowering the sum.
				if(t >= 0) {
					time += t;
				}
			}
		}
		else {
			for(GarbageCollectorMXBean bean : LazyHolder.instance.minorGcBeans) {
				long t = bean.getCollectionTime();
				if(t >= 0) {
					time += t;
				}
			}
		}

		return time;
	}

	public static final MemoryUsage getNonHeapMemoryUsage() { return LazyHolder.instance.memoryBean.getNonHeapMemoryUsage(); }
	/**
	 * Example: 256 MB used of a 1024 MB max gives 25.0.
	 */
	public static final float getMemoryPercent(MemoryUsage usage) { return (float)usage.getUsed() / (float)usage.getMax() * 100.0f; }

	/******************************* Thread **********************************/
	public static final long getCurrentThreadCpuTime() { return LazyHolder.instance.threadBean.getCurrentThreadCpuTime(); }
	public static final long getThreadCpuTime(long threadId) { return LazyHolder.instance.threadBean.getThreadCpuTime(threadId); }

	/******************************* Finalize *********************************/
	public static final int getObjectPendingFinalizationCount() { return LazyHolder.instance.memoryBean.getObjectPendingFinalizationCount(); }

	/**
	 * Exposes the OS bean so subclasses can cast it to a vendor interface, as SunMXBeanHelper
	 * does.
	 */
	public OperatingSystemMXBean getMXBean() { return osBean; }
}
