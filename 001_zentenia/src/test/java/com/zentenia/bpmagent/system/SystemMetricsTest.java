/*
 * Checks the JVM metrics helper on HotSpot: memory pool usage, minor and major GC counts, and
 * process CPU. It also checks the Sigar helper after loading its native library from a fixed path,
 * and that HeapDump writes a file starting with the HPROF header. The first test initializes
 * AgentConfig with default settings only when nothing has done so yet, since the helper reads its
 * settings from it.
 */
package com.zentenia.bpmagent.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.jmx.HeapDump;
import com.zentenia.bpmagent.system.MXBeanHelper.MemGcType;
import com.zentenia.bpmagent.system.MXBeanHelper.MemPoolType;
import com.zentenia.suji.Config;

/** The JVM and system values of the pvb batches, and the heap dump. */
public class SystemMetricsTest {
	/** Debian's libhyperic-sigar-java, which .ci/run installs. */
	private static final String SIGAR_LIB = "/usr/lib/jni/libsigar.so";

	@Test
	public void jvmValuesOnHotSpot() throws Exception {
		// the settings the helper reads its CPU weights from: the defaults
		if (AgentConfig.getConfig() == null) {
			File agentDir = Files.createTempDirectory("agent").toFile();
			// Points the lib and agent dirs at a fresh temp directory, so initialize reads and
			// writes only there.
			Config.libDir = Config.agentDir = agentDir.getPath();
			Config.logDir = new File(agentDir, "logs").getPath();
			Config.repoDir = new File(agentDir, "local").getPath();
			HashMap<String, Object> settings = new HashMap<String, Object>();
			settings.put("libDir", Config.libDir);
			settings.put("managerEndpoint", "127.0.0.1:1");
			settings.put("hostIdentifier", "ip");
			settings.put("agentIp", "127.0.0.1");
			settings.put("validateAgentIp", false);
			settings.put("instanceId", 1);
			assertTrue(AgentConfig.initialize((Logger) LoggerFactory.getLogger("bpm"), settings));
		}
		MXBeanHelper helper = MXBeanHelper.getInstace();
		// On HotSpot the Sun-specific helper is expected, since it is the one that gives the pool
		// and GC values read below.
		assertTrue(helper instanceof SunMXBeanHelper);
		for (MemPoolType type : new MemPoolType[] { MemPoolType.Eden, MemPoolType.Survivor, MemPoolType.OldGen, MemPoolType.Metaspace })
			assertNotNull(type.name(), MXBeanHelper.getMemoryPoolUsage(type));
		long minor = MXBeanHelper.getGcCount(MemGcType.Minor);
		long major = MXBeanHelper.getGcCount(MemGcType.Major);
		// young collections from garbage, and a full one
		List<byte[]> keep = new ArrayList<byte[]>();
		// 20000 arrays of 64 KiB allocate about 1,250 MiB in total, filling the young generation
		// repeatedly. Every 100th array, 200 arrays or 12.5 MiB, stays reachable in keep.
		for (int i = 0; i < 20000; i++) {
			byte[] b = new byte[64 * 1024];
			if (i % 100 == 0)
				keep.add(b);
		}
		// Requests a full collection, which is what the major count below must show.
		System.gc();
		// Using keep after the loop keeps the list live, so its arrays survive into the
		// collections.
		assertTrue(keep.size() > 0);
		assertTrue("minor", MXBeanHelper.getGcCount(MemGcType.Minor) > minor);
		assertTrue("major", MXBeanHelper.getGcCount(MemGcType.Major) > major);
		float cpu = helper.getProcessCpuPercent();
		// The process CPU percent must lie between 0 and 100.
		assertTrue(String.valueOf(cpu), cpu >= 0 && cpu <= 100);
	}

	@Test
	public void sigarWithItsLibrary() {
		assertTrue(SIGAR_LIB + " (Debian's libhyperic-sigar-java)", new File(SIGAR_LIB).isFile());
		// as the agent does for its libraryPath setting
		SystemHelper.loadSystemLibrary(new String[] { SIGAR_LIB });
		SigarHelper sigar = SigarHelper.getInstace();
		assertNotNull(sigar);
		assertTrue(sigar.getPid() > 0);
		float cpu = sigar.getSystemCpu();
		assertTrue(String.valueOf(cpu), cpu >= 0);
		// At least one MAC address must be reported.
		assertTrue(sigar.getAllMacAddress().length > 0);
	}

	@Test
	public void heapDumpIsHprof() throws Exception {
		File dir = Files.createTempDirectory("dump").toFile();
		File dump = new File(dir, "heap.hprof");
		HeapDump.dumpHeap(dump.getPath(), true);
		// 18 is the length of the ASCII header "JAVA PROFILE 1.0.2" compared below.
		byte[] head = new byte[18];
		try (InputStream in = new FileInputStream(dump)) {
			// A single read must return the whole header; a short read fails the test.
			assertTrue(in.read(head) == head.length);
		}
		assertArrayEquals("JAVA PROFILE 1.0.2".getBytes("US-ASCII"), head);
		dump.delete();
		dir.delete();
	}
}
