/*
 * Writes a heap dump of the running JVM to a file by calling HotSpotDiagnosticMXBean.dumpHeap
 * through reflection, so there is no compile-time link to that com.sun API.
 */
package com.zentenia.bpmagent.jmx;

import java.lang.reflect.Method;

/**
 * JVM의 heap dump 파일을 생성한다.
 */
public class HeapDump {
	private static class LazyHolder{
		private static final Method dumpMethod;
		private static final Object hotspotMBean;
		
		static {
			// Runs on the first dumpHeap call. If the lookup fails, that call gets an
			// ExceptionInInitializerError and every later call gets a NoClassDefFoundError.
			try {
				Class<?> clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
				dumpMethod = clazz.getMethod("dumpHeap", String.class, boolean.class);
				hotspotMBean = PlatformJMXInfoHandler.getMXBean("com.sun.management:type=HotSpotDiagnostic", clazz);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}		
		}
	}
	
	private HeapDump() {}

	/**
	 * dump heap to file
	 */
	public static void dumpHeap(String fileName, boolean live) {
		try {
			// With live true, only reachable objects are written.
			LazyHolder.dumpMethod.invoke(LazyHolder.hotspotMBean, fileName, live);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		} 
	}
}
