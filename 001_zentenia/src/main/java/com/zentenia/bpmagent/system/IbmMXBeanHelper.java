/*
 * Reads process and system CPU and memory figures from the IBM OperatingSystemMXBean and adapts to
 * what the running JVM offers. The constructor chooses the CPU-time unit and whether process CPU
 * load is used, based on the JVM version, the runtime version string and system properties. It
 * also looks up optional bean methods by reflection and keeps a Method only when it is public,
 * non-native and non-static. The getters call the bean directly or through the cached Method. On
 * most failures they clear a flag or the Method, so later calls return -1 at once without
 * retrying.
 */
package com.zentenia.bpmagent.system;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmcommon.Util;
import com.zentenia.suji.LogUtil;
import com.ibm.lang.management.OperatingSystemMXBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class IbmMXBeanHelper extends MXBeanHelper {
	private final OperatingSystemMXBean vdBean;
	/**
	 * Cleared once getProcessCpuTime gets NoSuchMethodError from getProcessCpuTime; after that the
	 * getter returns -1.
	 */
	private boolean onGetProcCpuTime = true;
	/**
	 * Cleared once getSystemCpuLoad gets NoSuchMethodError; after that the getter returns -1.
	 */
	private boolean onGetSysCpuLoad = true;
	/**
	 * A null Method means unavailable or disabled. Its getter then returns -1, except
	 * getTotalPhysicalMemorySize, which falls back to the bean's getTotalPhysicalMemory.
	 */
	private Method getProcessCpuLoad = null;
	private Method getTotalPhysicalMemorySize = null;
	private Method getTotalSwapSpaceSize = null;
	private Method getFreeSwapSpaceSize = null;
	/**
	 * Stays 0 if detection fails. getProcessCpuTime sets it to 9 once getProcessCpuTimeByNS proves
	 * missing, so that branch is skipped from then on.
	 */
	private int version = 0;
	private String runtimeVer = null;
	/**
	 * When true, getProcessCpuTime multiplies the raw value by 100 to convert it to nanoseconds.
	 */
	private boolean isCpuTime100ns = true;
	private Logger logger;

	IbmMXBeanHelper(final Logger logger) {
		this.logger = logger;

		// The cast throws ClassCastException if the bean is not the IBM type, and a null bean
		// aborts construction with InternalError.
		vdBean = (OperatingSystemMXBean)super.getMXBean();
		if (vdBean == null) {
			throw new InternalError("system bean is null");
		}
		try {
			version = Util.JVM.getVersionNo();
		} catch (Exception e) {
			LogUtil.logError(logger, null, "jdk version check error. unknown version.", new Object[] { e.getMessage() });
		}

		this.runtimeVer = System.getProperty("java.runtime.version");
		// The computed default is set first so that the property read below can override it.
		isCpuTime100ns = isCpuTime100ns();

		String prop = System.getProperty("com.brainz.system.proc.isCpuTime100ns");
		if (prop != null) {
			LogUtil.logInfo(logger, null, "[System] com.brainz.system.proc.isCpuTime100ns = ", new Object[] { prop });
			isCpuTime100ns = Boolean.parseBoolean(prop);
		}

		// IBM Java 8 은 SR5-FP5 (8.0.5.5) 이상에서만 getProcessCpuLoad 사용
		boolean useGetProcessCpuLoad = true;

		if (version < 7) {
			useGetProcessCpuLoad = false;
		} else if (version == 7) {
			useGetProcessCpuLoad = true;
		} else if (version == 8) {
			if (Util.JVM.compareVersion(runtimeVer, "8.0.5.5") >= 0) 
				useGetProcessCpuLoad = true;
			else
				useGetProcessCpuLoad = false;
		}

		// This property overrides the version-based choice in both directions.
		prop = System.getProperty("com.brainz.system.proc.cpuload.enable");
		if (prop != null) {
			LogUtil.logInfo(logger, null, "[System] com.brainz.system.proc.cpuload.enable = ", new Object[] { prop });
			useGetProcessCpuLoad = Boolean.parseBoolean(prop);
		}

		if (useGetProcessCpuLoad) {
			//the method must be public, non-native and non-static
			//The method is looked up via reflection since it may not exist in every runtime.
			try {
				// getMethod throws NoSuchMethodException when the method is absent, which leads to
				// the catch and leaves getProcessCpuLoad null.
				Method m = OperatingSystemMXBean.class.getMethod("getProcessCpuLoad");
				if (m != null) {
					int mod = m.getModifiers();
					if (Modifier.isPublic(mod) && !Modifier.isNative(mod) && !Modifier.isStatic(mod)) {
						getProcessCpuLoad = m;
					}
				}
			} catch (Exception e) {
				useGetProcessCpuLoad = false;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad()", new Object[] { vdBean.getClass().getName() });
			}
		}

		//the method must be public, non-native and non-static
		try {
			// Each lookup is independent: a missing method only logs and leaves its field null for
			// the getters to handle.
			Method m = OperatingSystemMXBean.class.getMethod("getTotalPhysicalMemorySize");
			if (m != null) {
				int mod = m.getModifiers();
				if (Modifier.isPublic(mod) && !Modifier.isNative(mod) && !Modifier.isStatic(mod)) {
					getTotalPhysicalMemorySize = m;
				}
			}
		} catch (Exception e) {
			LogUtil.logError(logger, null, "[System] The method is not supported. {}.getTotalPhysicalMemorySize()", new Object[] { vdBean.getClass().getName() });
		}
		try {
			Method m = OperatingSystemMXBean.class.getMethod("getTotalSwapSpaceSize");
			if (m != null) {
				int mod = m.getModifiers();
				if (Modifier.isPublic(mod) && !Modifier.isNative(mod) && !Modifier.isStatic(mod)) {
					getTotalSwapSpaceSize = m;
				}
			}
		} catch (Exception e) {
			LogUtil.logError(logger, null, "[System] The method is not supported. {}.getTotalSwapSpaceSize()", new Object[] { vdBean.getClass().getName() });
		}

		try {
			Method m = OperatingSystemMXBean.class.getMethod("getFreeSwapSpaceSize");
			if (m != null) {
				int mod = m.getModifiers();
				if (Modifier.isPublic(mod) && !Modifier.isNative(mod) && !Modifier.isStatic(mod)) {
					getFreeSwapSpaceSize = m;
				}
			}
		} catch (Exception e) {
			LogUtil.logError(logger, null, "[System] The method is not supported. {}.getFreeSwapSpaceSize()", new Object[] { vdBean.getClass().getName() });
		}
		LogUtil.logInfo(logger, null, "[System] MXBeanHelper initialized. {}", new Object[] { getClass().getName() });
		LogUtil.logInfo(logger, null, "[System] Bean: {}, VerNo: {}, RutimeVer: {} CpuTime100ns: {}, useGetProcessCpuLoad: {}", new Object[] { vdBean.getClass().getName(), version, runtimeVer, isCpuTime100ns, useGetProcessCpuLoad });
	}

	@Override
	public long getProcessCpuTime() {
		if (!onGetProcCpuTime) {
			return -1;
		}

		// At version 7 or lower (including an unknown 0) it first tries getProcessCpuTimeByNS,
		// which needs no unit conversion, and falls through to getProcessCpuTime if that is
		// missing.
		if (version <= 7) {
			try {
				return vdBean.getProcessCpuTimeByNS();
			} catch (NoSuchMethodError e) {
				LogUtil.logInfo(logger, null, "[System] The method is not supported. {}.getProcessCpuTimeByNS", new Object[] { vdBean.getClass().getName() });
				version = 9;
			}
		}

		try {
			long cpuTime = vdBean.getProcessCpuTime();
			if (!isCpuTime100ns) return cpuTime;
			// Example: a raw value of 12345 in 100 ns units becomes 1234500 ns.
			return cpuTime*100; // convert to nano seconds
		} catch (NoSuchMethodError e) {
			LogUtil.logInfo(logger, null, "[System] The method is not supported. {}.getProcessCpuTimeByNS", new Object[] { vdBean.getClass().getName() });
			version = 9;
			onGetProcCpuTime = false;
		}
		return -1;
	}

	@Override
	public float getSystemCpuLoad() {
		if (!onGetSysCpuLoad) {
			return -1;
		}

		try {
			// A non-positive reading is reported as 0, so -1 from this getter only means the bean
			// lacks the method.
			float value = (float)vdBean.getSystemCpuLoad();

			// 음수 값 전송 방지
			if (value > 0) 
				return value;
			else 
				return 0;
		} catch (NoSuchMethodError e) {
			onGetSysCpuLoad = false;
			LogUtil.logInfo(logger, null, "[System] The method is not supported. {}.getSystemCpuLoad", new Object[] { vdBean.getClass().getName() });
		}
		return -1;
	}

	@Override
	public float getProcessCpuLoad() {
		if (getProcessCpuLoad == null) {
			return -1;
		}

		try {
			// invoke returns a boxed Double. IllegalArgumentException or IllegalAccessException
			// clears the Method for good, while InvocationTargetException (the target itself
			// threw) keeps it so the next call retries.
			float value = ((Double)getProcessCpuLoad.invoke(vdBean)).floatValue();

			// 음수 값 전송 방지
			if (value > 0) 
				return value;
			else 
				return 0;
		} catch (IllegalArgumentException e) {
			getProcessCpuLoad = null;
			LogUtil.logInfo(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
		} catch (IllegalAccessException e) {
			getProcessCpuLoad = null;
			LogUtil.logInfo(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
		} catch (InvocationTargetException e) {
			LogUtil.logInfo(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
		}
		return -1;
	}

	/**
	 * A non-blank property wins, and parseBoolean gives false for anything but "true" in any case.
	 * Otherwise it returns true up to version 7 and false above, and true if the version lookup
	 * throws.
	 */
	private boolean isCpuTime100ns() {
		String cpu100Unit = null;

		try {
			cpu100Unit = System.getProperty("com.ibm.lang.management.OperatingSystemMXBean.isCpuTime100ns");
			if (cpu100Unit != null && cpu100Unit.trim().length() > 0) {
				return Boolean.parseBoolean(cpu100Unit);
			}
		} catch (Exception e) {
			LogUtil.logError(logger, null, "invalid value for property. com.ibm.lang.management.OperatingSystemMXBean.isCpuTime100ns = {}", new Object[] { cpu100Unit });
		}

		try {
			int version = Util.JVM.getVersionNo();
			if (version > 7) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			LogUtil.logError(logger, null, "jdk version check error. unknown version.", new Object[] { e });
		}
		return true;
	}
	
	@Override
	public float getSystemMemoryUsed() {
		float total = getTotalPhysicalMemorySize();
		if(total < 0){
			return -1;
		}
		float used = total - (float)vdBean.getFreePhysicalMemorySize();
		float rate = (used / total) * 100;
		// The percentage is rounded to two decimals. Example: total 3, free 1 gives used 2, rate
		// 66.666…, round(6666.67)=6667, and a result of 66.67.
		return (float)Math.round(rate*100)/100;
	}

	private long getTotalPhysicalMemorySize() {
		// When the reflected call fails, it returns -1 with no fallback. The bean's
		// getTotalPhysicalMemory is used only when no Method was found.
		if(getTotalPhysicalMemorySize != null){
			try {
				return ((Long)getTotalPhysicalMemorySize.invoke(vdBean)).longValue();
			} catch (IllegalArgumentException e) {
				getTotalPhysicalMemorySize = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			} catch (IllegalAccessException e) {
				getTotalPhysicalMemorySize = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			} catch (InvocationTargetException e) {
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			}
			return -1;
		}
		return vdBean.getTotalPhysicalMemory();
	}

	@Override
	public float getSwapSpaceUsed() {
		float total = getTotalSwapSpaceSize();
		float free = getFreeSwapSpaceSize();

		// Either side missing gives -1. Example: total 4096, free 1024 gives 3072/4096 = 75.0.
		if((total < 0) || (free < 0)){
			return -1;
		}

		float used = total - free;
		float rate = (used / total) * 100;

		return (float)Math.round(rate*100)/100;
	}

	private long getTotalSwapSpaceSize() {
		// Returns -1 when the Method is null or the call fails. Only InvocationTargetException
		// keeps the Method for a retry.
		if(getTotalSwapSpaceSize != null){
			try {
				return ((Long)getTotalSwapSpaceSize.invoke(vdBean)).longValue();
			} catch (IllegalArgumentException e) {
				getTotalSwapSpaceSize = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			} catch (IllegalAccessException e) {
				getTotalSwapSpaceSize = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			} catch (InvocationTargetException e) {
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			}
		}
		return -1;
	}

	private long getFreeSwapSpaceSize() {
		// Same contract as getTotalSwapSpaceSize: -1 when unavailable, with the Method cleared on
		// argument or access errors.
		if(getFreeSwapSpaceSize != null){
			try {
				return ((Long)getFreeSwapSpaceSize.invoke(vdBean)).longValue();
			} catch (IllegalArgumentException e) {
				getFreeSwapSpaceSize = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			} catch (IllegalAccessException e) {
				getFreeSwapSpaceSize = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			} catch (InvocationTargetException e) {
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", new Object[] { vdBean.getClass().getName() });
			}
		}
		return -1;
	}
}
