package com.ibm.lang.management;

/**
 * STAND-IN, compile only: the IBM JVM's own OperatingSystemMXBean, which no registry serves.
 * It declares just the members IbmMXBeanHelper calls directly; the others are found by
 * reflection. It is not shipped: on an IBM JVM the JVM's own type is used.
 */
public interface OperatingSystemMXBean extends java.lang.management.OperatingSystemMXBean {

	long getProcessCpuTimeByNS();

	long getProcessCpuTime();

	double getSystemCpuLoad();

	long getFreePhysicalMemorySize();

	long getTotalPhysicalMemory();
}
