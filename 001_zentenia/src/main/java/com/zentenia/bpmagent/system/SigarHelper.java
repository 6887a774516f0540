/*
 * Wraps the Hyperic Sigar native library to give process and system CPU percents, MAC and IP
 * addresses, the host name and CPU core counts. One instance is built lazily and is null when
 * construction throws, so callers such as MXBeanHelper check for null. CPU reads try this class's
 * own Sigar first, then the one inherited from SigarCommandBase, and once both fail a mode field
 * turns that read off for good. Network and core lookups swallow failures and return null, 0 or 1
 * instead.
 */
package com.zentenia.bpmagent.system;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmcommon.log.CommonLogger;
import com.zentenia.java.util.HashSet;
import com.zentenia.suji.LogUtil;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.cmd.SigarCommandBase;

public class SigarHelper extends SigarCommandBase {
	private static class LazyHolder {
		/**
		 * Not final, because it stays null if the constructor throws any Throwable.
		 */
		static SigarHelper helper;
		static {
			try {
				helper = new SigarHelper();
			}
			catch(Throwable t) {
				helper = null;
			}
		}
	}

	public static SigarHelper getInstace() {
		try {
			// The first call here runs the holder's static block, which already catches
			// construction failures.
			return LazyHolder.helper;
		}
		catch(Throwable t) {
			return null;
		}
	}

	private final Sigar sigar;

	private int sysCpuMode = 0;	// 0: own sigar, 1: base class sigar, 2: disabled
	private int procCpuMode = 0; // 0: own sigar, 1: base class sigar, 2: disabled

	private Logger logger = null;

	private SigarHelper() {
		super();
		sigar = new Sigar();

		logger = CommonLogger.getLogger();
	}

	/**
	 * Process id from this class's Sigar, then from the inherited one. Returns 0 when both throw.
	 */
	public long getPid() {
		try {
			return sigar.getPid();
		}
		catch(Throwable e) {
			try {
				return super.sigar.getPid();
			}
			catch(Throwable e1) {
			}
		}

		return 0;
	}

	private float getProcessCpu(Sigar sigar) {
		try {
			ProcCpu procCpu = sigar.getProcCpu(sigar.getPid());
			double cpu = procCpu.getPercent();
			// Rounds to two decimals. Example: 12.3456 becomes round(1234.56) = 1235, then / 100 =
			// 12.35.
			return (float)(Math.round((cpu * 100)) / 100.0);
		}
		catch(Throwable e) {
			LogUtil.logError(logger, null, "[System] sigar error. {}. {}.getProcCpu", e.getMessage(), sigar.getClass());
			return -1.0f;
		}
	}

	public float getProcessCpu() {
		// When mode 0 fails, the mode is set to 1 and the method recurses once into the inherited
		// Sigar. When mode 1 fails, the mode is set to 2, and after that every call returns -1
		// without touching Sigar. Modes never move back.
		if(procCpuMode == 0) {
			float cpu = getProcessCpu(sigar);
			if(cpu > -1.0f) {
				return cpu;
			}
			else {
				procCpuMode = 1;

				return getProcessCpu();
			}
		}
		else if(procCpuMode == 1) {
			float cpu = getProcessCpu(super.sigar);
			if(cpu > -1.0f) {
				return cpu;
			}
			else {
				procCpuMode = 2;

				LogUtil.logInfo(logger, null, "[System] The method is disabled. SigarHelper.getProcessCpu");
			}
		}

		return -1.0f;
	}

	private float getSystemCpu(Sigar sigar) {
		try {
			CpuPerc cpuperc = sigar.getCpuPerc();
			// Converts the combined fraction to a percent with two decimals. Example: 0.45678
			// gives 45.678, round(4567.8) = 4568, so 45.68.
			double cpu = cpuperc.getCombined() * 100;
			return (float)(Math.round(cpu * 100) / 100.0);
		}
		catch(Throwable e) {
			LogUtil.logError(logger, null, "[System] sigar error. {}. {}.getCpuPerc", e.getMessage(), sigar.getClass());
			return -1.0f;
		}
	}

	public float getSystemCpu() {
		if(sysCpuMode == 0) {
			float cpu = getSystemCpu(sigar);
			if(cpu > -1.0f) {
				return cpu;
			}
			else {
				sysCpuMode = 1;
				return getSystemCpu();
			}
		}
		else if(sysCpuMode == 1) {
			float cpu = getSystemCpu(super.sigar);
			if(cpu > -1.0f) {
				return cpu;
			}
			else {
				sysCpuMode = 2;

				LogUtil.logInfo(logger, null, "[System] The method is disabled. SigarHelper.getSystemCpu");
			}
		}

		return -1.0f;
	}

	/** Null, after logging, for an interface whose config sigar cannot read. */
	private NetInterfaceConfig getNetInterfaceConfig(String nm) {
		try {
			return sigar.getNetInterfaceConfig(nm);
		}
		catch(SigarException e) {
			LogUtil.logError(logger, null, "[System] sigar error. {}. {}.getNetInterfaceConfig", e.getMessage(), sigar.getClass());
			return null;
		}
	}

	/**
	 * Collects distinct hardware addresses across all interfaces, skipping unreadable interfaces
	 * and null addresses. Returns null instead of an empty array when none remain.
	 */
	public String[] getAllMacAddress() {
		try {
			HashSet<String> macList = new HashSet<>();

			String[] ifsNames = sigar.getNetInterfaceList();
			if(ifsNames != null) {
				for(String nm : ifsNames) {
					NetInterfaceConfig ifs = getNetInterfaceConfig(nm);
					if(ifs == null) continue;
					String mac = ifs.getHwaddr();

					if(mac != null && !mac.equals("00:00:00:00:00:00")) {
						macList.add(mac);
					}
				}
			}

			if(macList.size() <= 0)
				return null;

			return macList.toArray(new String[macList.size()]);
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return null;
	}

	/**
	 * Returns the hardware address of the first interface whose primary address equals ip. Returns
	 * null if none matches or a lookup throws.
	 */
	public String getMacAddressByIp(String ip) {
		try {
			String[] ifsNames = sigar.getNetInterfaceList();
			if(ifsNames != null) {
				for(String nm : ifsNames) {
					NetInterfaceConfig ifs = getNetInterfaceConfig(nm);
					if(ifs != null && ifs.getAddress().equals(ip)) {
						return ifs.getHwaddr();
					}
				}
			}
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return null;
	}

	/**
	 * Uses Sigar's default interface config; any failure gives null.
	 */
	public String getMacAddress() {
		try {
			return sigar.getNetInterfaceConfig().getHwaddr();
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return null;
	}

	public String getHostName() {
		try {
			return sigar.getNetInfo().getHostName();
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return null;
	}

	public String[] getAllIpAddress() {
		try {
			HashSet<String> ipList = new HashSet<>();

			String[] ifsNames = sigar.getNetInterfaceList();
			if(ifsNames != null) {
				for(String nm : ifsNames) {
					NetInterfaceConfig ifs = getNetInterfaceConfig(nm);
					if(ifs == null) continue;
					String addr = ifs.getAddress();

					// Loopback, the wildcard address and the literal localhost are left out.
					if(addr != null && !addr.equals("127.0.0.1") && !addr.equals("0.0.0.0") && !addr.equalsIgnoreCase("localhost")) {
						ipList.add(addr);
					}
				}
			}

			if(ipList.size() <= 0)
				return null;

			return ipList.toArray(new String[ipList.size()]);
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return null;
	}

	public String getIpAddress() {
		try {
			return sigar.getNetInterfaceConfig().getAddress();
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return null;
	}

	/**
	 * Mirror of getMacAddressByIp, but it calls Sigar directly, so an exception on any one
	 * interface ends the whole search with null.
	 */
	public String getIpAddressByMac(String mac) {
		try {
			String[] ifsNames = sigar.getNetInterfaceList();
			if(ifsNames != null) {
				for(String nm : ifsNames) {
					NetInterfaceConfig ifs = sigar.getNetInterfaceConfig(nm);
					if(ifs.getHwaddr().equals(mac)) {
						return ifs.getAddress();
					}
				}
			}
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return null;
	}

	public int getCpuLogicalCores() {
		try {
			// Uses the total core count from the first entry only. Returns 0 when the list is
			// empty or the call fails.
			CpuInfo[] cpus = sigar.getCpuInfoList();
			if(cpus != null && cpus.length > 0) {
				return cpus[0].getTotalCores();
			}
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return 0;
	}

	public int getThreading() {
		try {
			CpuInfo[] cpus = sigar.getCpuInfoList();
			if(cpus != null && cpus.length > 0) {
				int lcores = cpus[0].getTotalCores();
				int sockets = cpus[0].getTotalSockets();
				int socketCores = cpus[0].getCoresPerSocket();
				// Treated as no threading when each socket counts as a single logical core.
				// Example: 16 logical cores on 2 sockets of 4 cores gives 16 / 8 = 2.
				if(lcores == sockets && socketCores <= sockets)
					return 1;

				return lcores / (sockets * socketCores);
			}
		}
		catch(SigarException e) {
		}
		catch(Throwable t) {
		}

		return 1;
	}

	public int getCpuPhysicalCores() {
		try {
			// Continuing the example, 16 logical cores at 2 per core gives 8 physical. A threading
			// of 1 or less returns the logical count unchanged and also avoids dividing by zero.
			int lCore = getCpuLogicalCores();
			int threading = getThreading();
			if(threading <= 1)
				return lCore;

			return lCore / threading;
		}
		catch(Throwable t) {
		}

		return 0;
	}

	/**
	 * SigarCommandBase command hook; prints one system CPU reading to standard output.
	 */
	@Override public void output(String[] args) throws SigarException {
		System.out.println(getSystemCpu());
	}
}
