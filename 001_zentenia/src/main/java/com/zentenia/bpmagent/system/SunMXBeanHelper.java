/*
 * Implements the MXBeanHelper hooks on the com.sun.management extension of the OS bean; the cast
 * in the constructor throws if the platform bean is not of that type. System and process CPU load
 * are called by reflection: each Method is looked up once in the constructor and kept only when it
 * is public, non-static and non-native. A null Method makes the matching getter return -1, which
 * sends MXBeanHelper on to its fallbacks. Process CPU time and the memory and swap percents are
 * read from the bean directly.
 */
package com.zentenia.bpmagent.system;

import ch.qos.logback.classic.Logger;

import com.zentenia.suji.LogUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class SunMXBeanHelper extends MXBeanHelper {
	private final OperatingSystemMXBean vdBean;

	private Method getSystemCpuLoad = null;
	private Method getProcessCpuLoad = null;

	private Logger logger;

	SunMXBeanHelper(Logger logger) {
		super();

		this.logger = logger;

		this.vdBean = (OperatingSystemMXBean)super.getMXBean();

		try {
			Method m = OperatingSystemMXBean.class.getMethod("getSystemCpuLoad");
			if(m != null) {
				int mod = m.getModifiers();
				if(Modifier.isPublic(mod) && !Modifier.isNative(mod) && !Modifier.isStatic(mod))
					getSystemCpuLoad = m;
			}
		}
		catch(Exception e) {
			LogUtil.logError(logger, null, "[System] The method is not supported. {}.getSystemCpuLoad", vdBean.getClass().getName());
		}

		try {
			Method m = OperatingSystemMXBean.class.getMethod("getProcessCpuLoad");
			if(m != null) {
				int mod = m.getModifiers();
				if(Modifier.isPublic(mod) && !Modifier.isNative(mod) && !Modifier.isStatic(mod))
					getProcessCpuLoad = m;
			}
		}
		catch(Exception e) {
			LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", vdBean.getClass().getName());
		}

		boolean useGetSystemCpuLoad = getSystemCpuLoad != null;
		boolean useGetProcessCpuLoad = getProcessCpuLoad != null;

		LogUtil.logInfo(logger, null, "[System] MXBeanHelper initialized. {}", getClass().getName());
		LogUtil.logInfo(logger, null, "[System] MXBean: {}, useGetSystemCpuLoad: {}, useGetProcessCpuLoad: {}", vdBean.getClass().getName(), useGetSystemCpuLoad, useGetProcessCpuLoad);
	}

	@Override public long getProcessCpuTime() { return vdBean.getProcessCpuTime(); }

	@Override
	public float getSystemCpuLoad() {
		if(getSystemCpuLoad != null) {
			try {
				// The bean returns a boxed Double, a fraction in 0..1 or negative when
				// unavailable, which MXBeanHelper then scales.
				return ((Double)getSystemCpuLoad.invoke(vdBean)).floatValue();
			}
			catch (IllegalArgumentException e) {
				// Argument and access errors clear the Method so later calls skip reflection. An
				// InvocationTargetException keeps it, so the next call tries again.
				getSystemCpuLoad = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getSystemCpuLoad", vdBean.getClass().getName());
			}
			catch (IllegalAccessException e) {
				getSystemCpuLoad = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getSystemCpuLoad", vdBean.getClass().getName());
			}
			catch (InvocationTargetException e) {
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getSystemCpuLoad", vdBean.getClass().getName());
			}
		}

		return -1.0f;
	}

	@Override
	public float getProcessCpuLoad() {
		if(getProcessCpuLoad != null) {
			try {
				return ((Double)getProcessCpuLoad.invoke(vdBean)).floatValue();
			}
			catch (IllegalArgumentException e) {
				getProcessCpuLoad = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", vdBean.getClass().getName());
			}
			catch (IllegalAccessException e) {
				getProcessCpuLoad = null;
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", vdBean.getClass().getName());
			}
			catch (InvocationTargetException e) {
				LogUtil.logError(logger, null, "[System] The method is not supported. {}.getProcessCpuLoad", vdBean.getClass().getName());
			}
		}

		return -1.0f;
	}

	@Override
	public float getSystemMemoryUsed() {
		// Example: 16 GB total and 4 GB free gives 12 / 16 = 75.00. Two used of three gives
		// 66.666..., rounded via 6667 to 66.67.
		float total = vdBean.getTotalPhysicalMemorySize();
		float used = (total - vdBean.getFreePhysicalMemorySize());

		float rate = ((used / total) * 100);
		return Math.round((rate * 100)) / 100.0f;
	}

	@Override
	public float getSwapSpaceUsed() {
		// Same two-decimal rounding as physical memory, applied to swap space.
		float total = vdBean.getTotalSwapSpaceSize();
		float used = (total - vdBean.getFreeSwapSpaceSize());

		float rate = ((used / total) * 100);
		return Math.round((rate * 100)) / 100.0f;
	}
}
