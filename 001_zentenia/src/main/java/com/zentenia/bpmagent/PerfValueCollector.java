/*
 * Runs a daemon thread that wakes once per second, gathers JVM, JDBC, SQL, transaction, thread, GC
 * and user metrics from the agent's meters and MXBean helpers, and sends them as protocol batches
 * through the WebSocket handler. The constructor initialises the meters and registers anonymous
 * collectors in three lists: instance-wide Collectors that fill one PerfValuesBatch,
 * TopologyCollectors that fill active topology data, and AgCollectors that fill one batch per app
 * group. On each tick, run() clears the reused builders and calls every collector with the
 * scheduled tick time. Each collector runs only when its own interval has elapsed, so collectors
 * of 1 s, 5 s and 10 s share one loop. The agent status gates the loop: 0 ends it, 2 enables
 * sending, and any other value keeps collecting without sending, while the last 1 s and 10 s
 * batches are kept in static fields so getDump can print them.
 */
package com.zentenia.bpmagent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm.InternalTrSummary2Inveral1;
import com.zentenia.bpmagent.Bpm.InternalTrSummary4Interval10;
import com.zentenia.bpmagent.Bpm.InternalTrSummaryByAg;
import com.zentenia.bpmagent.ResourceMeter.ResourceReference;
import com.zentenia.bpmagent.Tracer2.ActiveToplogyInfo;
import com.zentenia.bpmagent.Tracer2.TracedData;
import com.zentenia.bpmagent.ag.AppGroupHelper;
import com.zentenia.bpmagent.collection.CollectionObjMeter;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.dump.Dump;
import com.zentenia.bpmagent.file.FileResMeter;
import com.zentenia.bpmagent.http.HttpResMeter;
import com.zentenia.bpmagent.jdbc.DriverConnResMeter;
import com.zentenia.bpmagent.jdbc.PoolConnResMeter;
import com.zentenia.bpmagent.jdbc.PoolInfo;
import com.zentenia.bpmagent.jdbc.ResultSetResMeter;
import com.zentenia.bpmagent.jdbc.StmtResMeter;
import com.zentenia.bpmagent.jdbc.UserConnPoolResMeter;
import com.zentenia.bpmagent.jmx.HeapDump;
import com.zentenia.bpmagent.jmx.JDBCConnPoolHandler;
import com.zentenia.bpmagent.jmx.JDBCConnPoolHandler.ConnPoolInfo;
import com.zentenia.bpmagent.jmx.JMXInfoHandler;
import com.zentenia.bpmagent.resource.CommonResourceMeter;
import com.zentenia.bpmagent.sap.SapResMeter;
import com.zentenia.bpmagent.socket.SocketResMeter;
import com.zentenia.bpmagent.system.MXBeanHelper;
import com.zentenia.bpmagent.system.MXBeanHelper.MemGcType;
import com.zentenia.bpmagent.system.MXBeanHelper.MemPoolType;
import com.zentenia.bpmagent.thread.ThreadMeter;
import com.zentenia.bpmagent.topology.TopologyMeta;
import com.zentenia.bpmagent.tp.TpResMeter;
import com.zentenia.bpmagent.user.UserMeter;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.GPB.ActiveDataForTopology;
import com.zentenia.bpmcommon.GPB.Issue;
import com.zentenia.bpmcommon.GPB.IssueType;
import com.zentenia.bpmcommon.GPB.PVType;
import com.zentenia.bpmcommon.GPB.PerfValue;
import com.zentenia.bpmcommon.GPB.PerfValuesBatch;
import com.zentenia.bpmcommon.GPB.PerfValuesBatchForAg;
import com.zentenia.bpmcommon.UUID;
import com.zentenia.bpmcommon.exception.ServiceException;
import com.zentenia.bpmcommon.util.DateUtil;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.HashSet;
import com.zentenia.suji.LogUtil;

import java.io.File;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends Thread so it can run its own collection loop; the shutdown override from BpmDaemon stops
 * that loop.
 */
public class PerfValueCollector extends Thread implements BpmDaemon {
	
	private final long collInterval;
	private final long collInterval2;
	private final long agCollInterval2;
	/**
	 * Length of the window used for the concurrent user count: 3 * 60 * 1000 = 180000 ms, so each
	 * 10 s collection passes now - 180000 to UserMeter as the window start.
	 */
	private final long CONCURRENT_USR_SECTION_TIME = 3 * 60 * 1000;
	/**
	 * Checked at the top of every loop iteration; it is cleared by setRun(false) or by shutdown.
	 */
	private boolean run = true;

	/**
	 * Snapshots of the most recent 1 s and 10 s batches. They are replaced by clones at the end of
	 * each collection, so getDump reads a builder that the run loop no longer writes into; being
	 * static, they are shared by all instances.
	 */
	private static PerfValuesBatch.Builder collIntervalResult;
	private static PerfValuesBatch.Builder collInterval2Result;
	
	private final Logger logger;
	private final WebSocketHandler wsh;
	public PerfValueCollector(Logger logger, WebSocketHandler wsh) {
		super(BpmBase.BPM_GROUP, "[BPM] PVColl");
		super.setDaemon(true);
		
		AgentConfig config = AgentConfig.getConfig();
		super.setPriority(config.priority);
		
		this.logger = logger;
		this.wsh = wsh;
		// The loop ticks every 1000 ms. collInterval2 is 10000 ms and agCollInterval2 is 10 * 1000
		// / 2 = 5000 ms, both multiples of the tick, so collector due times line up with loop
		// ticks.
		collInterval = 1000;
		collInterval2 = 10 * 1000;
		agCollInterval2 = 10 * 1000 / 2;
		
		MXBeanHelper sysHelper;
		// If the OS MXBean cannot be created, the constructor returns before any meter is
		// initialised or any collector is registered. The three collector lists then stay empty,
		// and run() ticks without producing values.
		try {
			sysHelper = MXBeanHelper.getInstace();
		} catch (Throwable t) {
			LogUtil.shouldNotHappen(logger, "failed to initialize mxbean of the OS. {}", t.getMessage());
			return;
		}
		
		// ThreadMeter is initialised first because its instance is queried straight away for
		// synchronizer support; a missing feature is only logged.
		ThreadMeter.init(logger);
		if (! ThreadMeter.instance.isSynchronizerUsageSupported()) {
			LogUtil.shouldNotHappen(logger, "SynchronizerUsage NOT SUPPORTED.");
		}
		
		CollectionObjMeter.init(logger);
		FileResMeter.init(logger);
		SocketResMeter.init(logger);
		CommonResourceMeter.init(logger);
		DriverConnResMeter.init(logger);
		UserConnPoolResMeter.init(logger);
		PoolConnResMeter.init(logger);
		StmtResMeter.init(logger);
		ResultSetResMeter.init(logger);
		HttpResMeter.init(logger);
		SapResMeter.init(logger);
		TpResMeter.init(logger);
		
		// 1 s instance collector covering CPU, memory, automatic heap dump, JDBC connections and
		// pools, SQL counts, transaction throughput and active counts. Its fields carry state from
		// one call to the next, and every call comes from the run loop.
		all.add(new Collector(collInterval) {
			// Holds the pools reported at the last name update (lastDBPools), the pools accepted
			// in this pass (crntDBPools), and the raw list gathered before filtering (wasPools);
			// the latter two are cleared at the start of every call.
			final Map<String, PoolInfo> lastDBPools = new HashMap<String, PoolInfo>();
			final Map<String, PoolInfo> crntDBPools = new HashMap<String, PoolInfo>();
			final ArrayList<PoolInfo> wasPools = new ArrayList<PoolInfo>();
			// Appends every 1 s value to the shared batch builder, then stores a clone of it for
			// getDump.
			@Override
			protected void doCollect(long now, PerfValuesBatch.Builder result) {
				// A CPU percentage of -1 or lower is not reported, so the batch simply omits
				// cpuJvmPercent for that tick.
				float procCpuPv = sysHelper.getProcessCpuPercent();
				if (procCpuPv > -1)
					result.addPerfValue(cpuJvmPercent.setFv(procCpuPv).build());
					
				// The builder named systemLoadAverage carries PVType.cpuSystemLoad, while the
				// builder named cpuSystemLoad carries PVType.cpuSystemLoad2; keep this mapping
				// when renaming.
				result.addPerfValue(systemLoadAverage.setFv(MXBeanHelper.getSystemLoadAverage()).build());
				// System CPU percent is sent only when initProtocolVersion in the config is above
				// 1259. A failure while adding it is logged and does not stop the rest of the
				// collection.
				if (AgentConfig.getConfig().initProtocolVersion > 1259) {
					float sysCpuPv = sysHelper.getSystemCpuPercent();
					if (sysCpuPv > -1) {
						try {
							result.addPerfValue(cpuSystemLoad.setFv(sysCpuPv).build());
						} catch (Throwable t) {
							logger.error("collection({}) error. error: {}", "sysCpuPercent", t.getMessage());
						}
					}
				}
					
				MemoryUsage hmu = MXBeanHelper.getHeapMemoryUsage();
				MemoryUsage nhmu = MXBeanHelper.getNonHeapMemoryUsage();
				MemoryUsage edMem = MXBeanHelper.getMemoryPoolUsage(MemPoolType.Eden);
				MemoryUsage survUsage = MXBeanHelper.getMemoryPoolUsage(MemPoolType.Survivor);
				MemoryUsage oldUsage = MXBeanHelper.getMemoryPoolUsage(MemPoolType.OldGen);
				MemoryUsage permUsage = MXBeanHelper.getMemoryPoolUsage(MemPoolType.PermGen);
				MemoryUsage metaUsage = MXBeanHelper.getMemoryPoolUsage(MemPoolType.Metaspace);

				result.addPerfValue(memHeapUsage.setLv(hmu.getUsed()).build());
				float heapMemUsedPercent = MXBeanHelper.getMemoryPercent(hmu);
				result.addPerfValue(memHeapPercent.setFv(heapMemUsedPercent).build());
				result.addPerfValue(memNonHeap.setLv(nhmu.getUsed()).build());
				// Each memory pool lookup is null-checked, and a pool that returns null is left
				// out of the batch.
				if (edMem != null)
					result.addPerfValue(memEdenUsage.setLv(edMem.getUsed()).build());
				if (survUsage != null)
					result.addPerfValue(memSurvUsage.setLv(survUsage.getUsed()).build());
				if (oldUsage != null)
					result.addPerfValue(memOldUsage.setLv(oldUsage.getUsed()).build());
				// Metaspace takes precedence: PermGen usage is sent only when no Metaspace pool is
				// found, so at most one of the two values appears.
				if (metaUsage != null)
					result.addPerfValue(memMetaUsage.setLv(metaUsage.getUsed()).build());
				else if (permUsage != null)
					result.addPerfValue(memPermUsage.setLv(permUsage.getUsed()).build());
				
				// objects pending finalization
				result.addPerfValue(memPendingFinCount.setLv(MXBeanHelper.getObjectPendingFinalizationCount()).build());
				
				AgentConfig config = AgentConfig.getConfig();
				// Auto heap dump runs only while it is enabled and while this collector has
				// written fewer dumps than heapDumpMaxFiles; heapDumpFiles counts successful dumps
				// in memory only.
				if (config.heapDumpAuto && heapDumpFiles < config.heapDumpMaxFiles)
					doAutoHeapDump(heapMemUsedPercent, config.heapDumpThreshold, config.heapDumpMeasurementTime, config.heapDumpOccurCount, now);

				// Indexes 0, 1 and 2 of the driver counts are sent as the total, executing and
				// idle driver connection values. Index 0 is used again below as the configured
				// size of the synthesized pool.
				int[] dirverConnCounts = DriverConnResMeter.instance.getCounts();
				result.addPerfValue(jdbcDriverConnCount.setLv(dirverConnCounts[0]).build());
				result.addPerfValue(jdbcDriverConnExecutingCount.setLv(dirverConnCounts[1]).build());
				result.addPerfValue(jdbcDriverConnIdleCount.setLv(dirverConnCounts[2]).build());

				// needUpdate becomes true when a newly named pool appears, when the WebSocket
				// connection time changes, or when the pool count differs from the last update.
				// Pool names and descriptions are added to the batch only in that case.
				boolean needUpdate = false;
				crntDBPools.clear();
				wasPools.clear();
				int totalConfig = 0;
				int totalConfigRemain = 0;
				int totalActive = 0;
				int totalIdle = 0;
				ConnPoolInfo[] connPoolInfos;
				// Pools are gathered into wasPools from two sources. The first is the JMX
				// connection pool handlers, where a handler that throws ServiceException is
				// skipped. The second is the user connection pool references that report
				// themselves initialised.
				JDBCConnPoolHandler[] connPoolHandlers = JMXInfoHandler.getJDBCConnPoolHandler();
				if (connPoolHandlers != null && connPoolHandlers.length > 0) {
					for (JDBCConnPoolHandler connPoolHandler : connPoolHandlers) {
						try {
							connPoolInfos = connPoolHandler.getConnPoolInfos();
						} catch (ServiceException e) {
							logger.error("An error occurred while collecting the connection pool. {}", e.getMessage());
							continue;							
						}
						if (connPoolInfos != null) {
							for (ConnPoolInfo info : connPoolInfos) {
								wasPools.add(info);
							}
						}
					}
				}
				ResourceReference<Object>[] poolRef = UserConnPoolResMeter.instance.toArray();
				if (poolRef != null) {
					for (ResourceReference<Object> ref : poolRef) {
						UserConnPoolResMeter.PoolObjRefer info = (UserConnPoolResMeter.PoolObjRefer)ref;
						if (info.isInitalized()) wasPools.add(info);
					}
				}
				if (wasPools.size() > 0) {
					for (PoolInfo info : wasPools) {
						// A negative total is skipped outright. A pool absent at the last update
						// is also skipped while its total is 0, so empty pools never trigger a
						// name update, but a known pool stays listed after it drops to 0. When two
						// pools share a name, the later one replaces the earlier in crntDBPools.
						int total = (int) info.getNumTotal();
						if (total < 0) 
							continue;
						String name = info.getName();
						if (! lastDBPools.containsKey(name)) {
							if (total <= 0) {
								continue;
							}
							needUpdate = true;
						}
						crntDBPools.put(name, info);
					}
				}
				// With no accepted pool, a single default pool named "[JDBC] JDBC Conn" is
				// synthesized from the driver counts, so pool values are still sent.
				if (crntDBPools.size() == 0) {
					int confCnt = dirverConnCounts[0];
					String desc = null;
					int actPoolConnCnt = PoolConnResMeter.instance.getCount();
					
					int actCnt, idleCnt;
					// If the pool connection meter reports a count above -1, active is that count
					// capped at the driver total, and idle is the remainder. With 10 driver
					// connections, a pool count of 4 gives active 4 and idle 6, while 12 gives
					// active 10 and idle 0. Otherwise the driver executing and idle counts are
					// used.
					if (actPoolConnCnt > -1) {
						desc = "JDBC Pool Connections";
						actCnt = actPoolConnCnt;
						if (actCnt > confCnt)
							actCnt = confCnt;
						idleCnt = confCnt - actCnt;
					} else {
						desc = "JDBC Driver Connections";
						actCnt = dirverConnCounts[1];
						idleCnt = dirverConnCounts[2];
					}
					ConnPoolInfo info = new ConnPoolInfo();
					String defPoolType = "JDBC";
					String defPoolName = String.format("[%s] %s", defPoolType, "JDBC Conn");
					info.setName(defPoolName);
					info.setConfigured(confCnt);
					info.setActive(actCnt);
					info.setIdle(idleCnt);
					info.setType(defPoolType);
					info.setDesc(desc);

					if (! lastDBPools.containsKey(defPoolName)) {
						needUpdate = true;
					}
					
					crntDBPools.put(defPoolName, info);
				}
				// A change in the handler's connected time also forces the names to be resent and
				// is remembered in wshConnTime. When the connected time is unchanged, a change in
				// the number of pools forces the resend instead.
				if (! needUpdate) {
					long connTime = wsh.getConnectedTime();
					if (wshConnTime != connTime) {
						needUpdate = true;
						wshConnTime = connTime;
						logger.info("[JDBC_CONN_POOL] wsh reconnected. {}", DateUtil.changeMilli2Format(connTime));
					} else if (lastDBPools.size() != crntDBPools.size()) {
						needUpdate = true;
						logger.info("[JDBC_CONN_POOL] The jdbc pool list has been changed. {} -> {}", lastDBPools.size(), crntDBPools.size());
					}
				}
				// On update, lastDBPools becomes a copy of this pass's pools and the batch is
				// flagged with hasDbPoolNames, so names travel in the same batch as the values.
				if (needUpdate) {
					logger.info("[JDBC_CONN_POOL] The jdbc pool has been changed. update is required.");
					lastDBPools.clear();
					lastDBPools.putAll(crntDBPools);
					result.setHasDbPoolNames(true);
				}
				if (crntDBPools.size() > 0) {
					// Per-pool values follow the iteration order of lastDBPools, the same map
					// whose order the names were sent in, while the numbers are read from
					// crntDBPools. Configured, remaining, active and idle are also summed into the
					// totals sent after the loop.
					for (Iterator<Map.Entry<String, PoolInfo>> dbPoolItor = lastDBPools.entrySet().iterator(); dbPoolItor.hasNext();) {
						Map.Entry<String, PoolInfo> poolEntry = dbPoolItor.next();
						PoolInfo info = crntDBPools.get(poolEntry.getKey());
						int active = (int) info.getNumActive();
						int idle = (int) info.getNumIdle();
						int configured = (int) info.getConfigured();
						int confRemain = (int) info.getConfiguredRemain();
						totalConfig += configured;
						totalConfigRemain += confRemain;
						totalActive += active;
						totalIdle += idle;

						if (needUpdate) {
							String poolName = info.getName();
							String desc = info.getDesc();
							result.addDbPoolNames(poolName);
							result.addDbPoolDescs(desc);
							logger.info("[JDBC_CONN_POOL] update jdbc pool. name: {}, desc: {}", poolName, desc);
						}
						
						result.addPerfValue(jdbcPerPoolConnConfigCount.setLv(configured).build());
						result.addPerfValue(jdbcPerPoolConnConfigCountRemain.setLv(confRemain).build());
						result.addPerfValue(jdbcPerPoolConnActiveCount.setLv(active).build());
						result.addPerfValue(jdbcPerPoolConnIdleCount.setLv(idle).build());
					}

					result.addPerfValue(jdbcConnConfigCount.setLv(totalConfig).build());
					result.addPerfValue(jdbcConnConfigCountRemain.setLv(totalConfigRemain).build());
					result.addPerfValue(jdbcConnActiveCount.setLv(totalActive).build());
					result.addPerfValue(jdbcConnIdleCount.setLv(totalIdle).build());
				}
				// sql
				int[] sqlCount = StmtResMeter.instance.getCallCountBySqlType(true);
				long sqlElpasedTime = StmtResMeter.instance.getSqlElpsedTime(true);
				
				int actSqlCount = StmtResMeter.instance.getExecutingCount();
				// sqlCount holds five buckets, sent as jdbcSqlC, S, U, D and P, and their sum is
				// jdbcSqlCount; for example {2, 40, 5, 1, 0} gives 48.
				int totalSqlCount = sqlCount[0] + sqlCount[1] + sqlCount[2] + sqlCount[3] + sqlCount[4];
				
				result.addPerfValue(jdbcSqlCount.setLv(totalSqlCount).build());
				result.addPerfValue(jdbcSqlC.setLv(sqlCount[0]).build());
				result.addPerfValue(jdbcSqlS.setLv(sqlCount[1]).build());
				result.addPerfValue(jdbcSqlU.setLv(sqlCount[2]).build());
				result.addPerfValue(jdbcSqlD.setLv(sqlCount[3]).build());
				result.addPerfValue(jdbcSqlP.setLv(sqlCount[4]).build());
				
				result.addPerfValue(activeSqlCount.setLv(actSqlCount).build());
				result.addPerfValue(jdbcSqlElpasedTime.setLv(sqlElpasedTime).build());
				//end of sql
				
				ResultSetResMeter.instance.gc();
				FileResMeter.instance.gc();
				CollectionObjMeter.instance.gc();
				CommonResourceMeter.instance.gc();
				
				// Request, fetch and per-elapsed response counts are read with reset, so each
				// value covers only the second since the previous call. The four elapsed buckets
				// are sent directly as tps1 to tps4 and their sum as trCount; for example {30, 5,
				// 1, 0} gives 36.
				InternalTrSummary2Inveral1 trs = Bpm.instance.getInstaceTrSummary();
				int rCount = trs.getReqCountAndReset();
				int[] resCntByElapsed = trs.getResCountByElpasedAndReset();
				result.addPerfValue(reqCount.setLv(rCount).build());
				long totalResCount = resCntByElapsed[0] + resCntByElapsed[1] + resCntByElapsed[2] + resCntByElapsed[3];
				result.addPerfValue(trCount.setLv(totalResCount).build());
				result.addPerfValue(tps1.setFv(resCntByElapsed[0]).build());
				result.addPerfValue(tps2.setFv(resCntByElapsed[1]).build());
				result.addPerfValue(tps3.setFv(resCntByElapsed[2]).build());
				result.addPerfValue(tps4.setFv(resCntByElapsed[3]).build());
				
				result.addPerfValue(activeSocketCount.setLv(SocketResMeter.instance.getCount()).build());
				int fCount = trs.getFetchCountAndReset();
				result.addPerfValue(fetchCount.setLv(fCount).build());
				// Active external calls are the sum of the HTTP, TP and SAP meter counts.
				int actExtCallCnt = HttpResMeter.instance.getCount() + TpResMeter.instance.getCount() + SapResMeter.instance.getCount();
				result.addPerfValue(activeExternalCallCount.setLv(actExtCallCnt).build());
				
				// Index 0 of getActiveCounts is sent as the active transaction total, indexes 1 to
				// 4 as its elapsed buckets, and index 5 as the active user count.
				int[] counts = Bpm.instance.getActiveCounts(now);
				result.addPerfValue(activeTrCount.setLv(counts[0]).build());
				result.addPerfValue(activeTrCount1.setLv(counts[1]).build());
				result.addPerfValue(activeTrCount2.setLv(counts[2]).build());
				result.addPerfValue(activeTrCount3.setLv(counts[3]).build());
				result.addPerfValue(activeTrCount4.setLv(counts[4]).build());
				
				result.addPerfValue(activeUserCount.setLv(counts[5]).build());
				
				// Publishes a clone for getDump, because the run loop clears and reuses this
				// builder on the next tick.
				PerfValueCollector.collIntervalResult = result.clone();
			}
			
			// Heap dump state: heapMeasurementStart is the start of the current measurement window
			// (0 means no window is open), heapOverCount is the number of over-threshold samples
			// in it, and heapDumpFiles is the number of dumps written so far.
			long heapMeasurementStart = 0;
			int heapOverCount = 0;
			int heapDumpFiles = 0;
			// Connected time of the handler seen at the last check; it starts at 0, so the first
			// call compares against 0.
			private long wshConnTime;
			// dumps the heap once the usage has exceeded the threshold often enough within the measurement time
			private void doAutoHeapDump(float heapMemUsedPercent, float heapDumpThreshold, long heapDumpMeasurementTime, int heapDumpOccurCount, long now) {
				if (heapMemUsedPercent >= heapDumpThreshold) {
					logger.warn("[HeapDump] heap usage exceeded. {}% >= {}%", heapMemUsedPercent, heapDumpThreshold);
					
					// The window opens at the first over-threshold sample, and every
					// over-threshold sample inside it is counted.
					if (heapMeasurementStart == 0)
						heapMeasurementStart = now;
					
					// A dump is attempted when the count reaches heapDumpOccurCount. For example,
					// with threshold 90 and occur count 3, samples of 92, 95 and 91 at 0, 1000 and
					// 2000 ms dump at 2000 ms. The count is cleared only when the window ends.
					if (++heapOverCount >= heapDumpOccurCount) {
						try {
							// The file goes into the absolute agent directory as bpmdump_heap_
							// followed by the current time and .hprof. A failure is logged and is
							// not counted toward heapDumpFiles.
							String fileName = String.format("%s/bpmdump_heap_%s.hprof", new File(AgentConfig.getConfig().agentDir).getAbsolutePath(), DateUtil.getCurrentTime());
							HeapDump.dumpHeap(fileName, true);
							heapDumpFiles++;
							logger.info("[HeapDump] Dump created.");
						} catch (Throwable t) {
							logger.error("[HeapDump] Failed to generate dump. {}", t.getMessage());
						}
					}
				}
				
				// The window ends one interval early because the sample at its start is counted.
				// With a 60000 ms measurement time and a 1000 ms interval, it resets at 59000 ms,
				// after 60 samples at 0 through 59000 ms. The reset happens even when the current
				// sample is below the threshold.
				if (heapMeasurementStart > 0 && now - heapMeasurementStart >= heapDumpMeasurementTime - collInterval) {
					heapOverCount = 0;
					heapMeasurementStart = 0;	
					
					logger.debug("[HeapDump] Reset condigion.");
				}
			}
			
			// Reused builders, one per value type, with only the type fixed here; each tick sets
			// the value and builds a new message from them.
			private final PerfValue.Builder cpuJvmPercent = PerfValue.newBuilder().setType(PVType.cpuJvmPercent);
			
			private final PerfValue.Builder systemLoadAverage = PerfValue.newBuilder().setType(PVType.cpuSystemLoad);
			private final PerfValue.Builder cpuSystemLoad = PerfValue.newBuilder().setType(PVType.cpuSystemLoad2);
			
			private final PerfValue.Builder memHeapUsage = PerfValue.newBuilder().setType(PVType.memHeapUsage);
			
			private final PerfValue.Builder memEdenUsage = PerfValue.newBuilder().setType(PVType.memEden);
			private final PerfValue.Builder memSurvUsage = PerfValue.newBuilder().setType(PVType.memSurvivor);
			private final PerfValue.Builder memOldUsage = PerfValue.newBuilder().setType(PVType.memOldGen);
			private final PerfValue.Builder memPermUsage = PerfValue.newBuilder().setType(PVType.memPermGen);
			private final PerfValue.Builder memMetaUsage = PerfValue.newBuilder().setType(PVType.memMeta);
			
			private final PerfValue.Builder memHeapPercent = PerfValue.newBuilder().setType(PVType.memHeapPercent);
			private final PerfValue.Builder memNonHeap = PerfValue.newBuilder().setType(PVType.memNonHeap);
			private final PerfValue.Builder memPendingFinCount = PerfValue.newBuilder().setType(PVType.memPendingFinCount);
			
			private final PerfValue.Builder jdbcConnConfigCount = PerfValue.newBuilder().setType(PVType.jdbcConnConfigCount);
			private final PerfValue.Builder jdbcConnConfigCountRemain = PerfValue.newBuilder().setType(PVType.jdbcConnConfigCountRemain);
			private final PerfValue.Builder jdbcConnActiveCount = PerfValue.newBuilder().setType(PVType.jdbcConnActiveCount);
			private final PerfValue.Builder jdbcConnIdleCount = PerfValue.newBuilder().setType(PVType.jdbcConnIdleCount);
			
			private final PerfValue.Builder jdbcPerPoolConnConfigCount = PerfValue.newBuilder().setType(PVType.perPoolConnConfigCount);
			private final PerfValue.Builder jdbcPerPoolConnConfigCountRemain = PerfValue.newBuilder().setType(PVType.perPoolConnConfigCountRemain);
			private final PerfValue.Builder jdbcPerPoolConnActiveCount = PerfValue.newBuilder().setType(PVType.perPoolConnActiveCount);
			private final PerfValue.Builder jdbcPerPoolConnIdleCount = PerfValue.newBuilder().setType(PVType.perPoolConnIdleCount);
			
			private final PerfValue.Builder jdbcDriverConnCount = PerfValue.newBuilder().setType(PVType.jdbcDriverConnCount);
			private final PerfValue.Builder jdbcDriverConnExecutingCount = PerfValue.newBuilder().setType(PVType.jdbcDriverConnExecutingCount);
			private final PerfValue.Builder jdbcDriverConnIdleCount = PerfValue.newBuilder().setType(PVType.jdbcDriverConnIdleCount);
			
			private final PerfValue.Builder jdbcSqlCount = PerfValue.newBuilder().setType(PVType.jdbcSqlCount);
			private final PerfValue.Builder jdbcSqlC = PerfValue.newBuilder().setType(PVType.jdbcSqlC);
			private final PerfValue.Builder jdbcSqlS = PerfValue.newBuilder().setType(PVType.jdbcSqlS);
			private final PerfValue.Builder jdbcSqlU = PerfValue.newBuilder().setType(PVType.jdbcSqlU);
			private final PerfValue.Builder jdbcSqlD = PerfValue.newBuilder().setType(PVType.jdbcSqlD);
			private final PerfValue.Builder jdbcSqlP = PerfValue.newBuilder().setType(PVType.jdbcSqlP);
			private final PerfValue.Builder jdbcSqlElpasedTime = PerfValue.newBuilder().setType(PVType.sqlElapsedTime);
			
			private final PerfValue.Builder reqCount = PerfValue.newBuilder().setType(PVType.reqCount);
			private final PerfValue.Builder trCount = PerfValue.newBuilder().setType(PVType.trCount);
			private final PerfValue.Builder tps1 = PerfValue.newBuilder().setType(PVType.tps1);
			private final PerfValue.Builder tps2 = PerfValue.newBuilder().setType(PVType.tps2);
			private final PerfValue.Builder tps3 = PerfValue.newBuilder().setType(PVType.tps3);
			private final PerfValue.Builder tps4 = PerfValue.newBuilder().setType(PVType.tps4);
			private final PerfValue.Builder activeSocketCount = PerfValue.newBuilder().setType(PVType.activeSocketCount);
			private final PerfValue.Builder activeSqlCount = PerfValue.newBuilder().setType(PVType.activeSqlCount);
			
			private final PerfValue.Builder fetchCount = PerfValue.newBuilder().setType(PVType.fetchCount);
			private final PerfValue.Builder activeExternalCallCount = PerfValue.newBuilder().setType(PVType.activeExternalCallCount);
			private final PerfValue.Builder activeUserCount = PerfValue.newBuilder().setType(PVType.activeUserCount);
			private final PerfValue.Builder activeTrCount = PerfValue.newBuilder().setType(PVType.activeTrCount);
			private final PerfValue.Builder activeTrCount1 = PerfValue.newBuilder().setType(PVType.activeTrCount1);
			private final PerfValue.Builder activeTrCount2 = PerfValue.newBuilder().setType(PVType.activeTrCount2);
			private final PerfValue.Builder activeTrCount3 = PerfValue.newBuilder().setType(PVType.activeTrCount3);
			private final PerfValue.Builder activeTrCount4 = PerfValue.newBuilder().setType(PVType.activeTrCount4);			
		});
		
		// 10 s instance collector covering request and transaction rates, average response time,
		// thread counts, deadlocks, PLC issues, GC deltas and concurrent users.
		all.add(new Collector(collInterval2) {
			// Makes the opening call record the baselines, so its thread and GC deltas come out as
			// 0.
			private boolean first = true;
			private long lastTotalThreadCount;
			private long lastGcTimeTotal;
			private long lastGcTimeMajor;
			private long lastGcTimeMinor;
			
			private long lastGcCountTotal;
			private long lastGcCountMajor;
			private long lastGcCountMinor;
			
			@Override
			protected void doCollect(long now, PerfValuesBatch.Builder result) {
				InternalTrSummary4Interval10 its = Bpm.instance.getInstaceTrSummary4Interval2();
				int reqCount = its.getReqCountAndReset();
				int resCount = its.getResCountAndReset();
				long resTime = its.getResTimeAndReset();
				int extCount = its.getExtCallCountAndReset();
				
				// Converts counts for the interval into per-second rates: 1000 / 10000 = 0.1, so
				// 250 requests in 10 s become 25.0 rps.
				float mult = 1000f / this.interval;
				
				
				result.addPerfValue(resTimeSum.setLv(resTime).build());
				result.addPerfValue(trCountSum.setLv(resCount).build());
				
				result.addPerfValue(rps.setFv(reqCount * mult).build());
				result.addPerfValue(tps.setFv(resCount * mult).build());

				// Average response time is the summed time divided by the number of responses, or
				// 0 when there were none; 4000 ms over 8 responses gives 500.0.
				float avgResTime = 0f;
				if (resCount > 0)
					avgResTime = (float) resTime / resCount;
				result.addPerfValue(this.resTime.setFv(avgResTime).build());
				
				result.addPerfValue(extCallCount.setLv(extCount).build());
				
				long totalThreadCount = ThreadMeter.instance.getTotalStartedThreadCount();
				long _gcTimeMajor = MXBeanHelper.getGcTime(MemGcType.Major);
				long _gcTimeMinor = MXBeanHelper.getGcTime(MemGcType.Minor);
				long _gcTimeTotal = _gcTimeMajor + _gcTimeMinor;
		
				long _gcCountMajor = MXBeanHelper.getGcCount(MemGcType.Major);
				long _gcCountMinor = MXBeanHelper.getGcCount(MemGcType.Minor);
				long _gcCountTotal = _gcCountMajor + _gcCountMinor;
				
				if (first) {
					first = false;
					lastTotalThreadCount = totalThreadCount;
					lastGcTimeMajor = _gcTimeMajor;
					lastGcTimeMinor = _gcTimeMinor;
					lastGcTimeTotal = _gcTimeTotal;
					lastGcCountMajor = _gcCountMajor;
					lastGcCountMinor = _gcCountMinor;
					lastGcCountTotal = _gcCountTotal;
				}
				
				result.addPerfValue(threadCount.setLv(ThreadMeter.instance.getCount()).build());
				// Threads started since the previous call, taken as the difference of the running
				// started-thread count.
				result.addPerfValue(threadStarted.setLv(totalThreadCount - lastTotalThreadCount).build());
				lastTotalThreadCount = totalThreadCount;
				result.addPerfValue(threadDaemonCount.setLv(ThreadMeter.instance.getDaemonThreadCount()).build());
				
				// Deadlocked threads, when any are found, are reported as a deadlock issue rather
				// than as a value.
				ThreadInfo[] deadLocks = ThreadMeter.instance.getDeadLocks();
				if (deadLocks != null)
					ThreadMeter.instance.sendIssue(deadLocks, IssueType.deadlock);
				
				// PLC issue: when the issue limit is exceeded, only a bare issue with id 0 and
				// type plc is sent. Otherwise the message gives the PLC count against PLC plus
				// requests from the same 10 s window.
				int plcCount = Bpm.instance.getPlcCountAndReset();
				if (plcCount > 0) {
					try {
						if (Bpm.instance.exceededIssueLimit()) {
							Bpm.instance.onIssue(Issue.newBuilder().setId(0).setType(IssueType.plc));
						} else {
							int totalReq = plcCount + reqCount;
							// The percentage is truncated to one decimal. PLC 1 and requests 2
							// give 1/3 * 1000 = 333.3, which is cast to 333 and divided by 10 to
							// get 33.3; PLC 3 and requests 997 give 0.3.
							float percent = (((int)((float) plcCount / totalReq * 1000)) / 10f);
							Issue.Builder issue = Issue.newBuilder().setId(Bpm.instance.ig2.newId()).setOccurredAt(System.currentTimeMillis()).setType(IssueType.plc)
									.setMsg(String.format("Count: %d / %d (%.1f %s)", plcCount, totalReq, percent, "%"));
							Bpm.instance.onIssue(issue);
						}
					} catch (Throwable t) {
						logger.error("Internal Error", t);
					}
				}
				
				// GC time and count since the last collection
				result.addPerfValue(gcTime.setLv(_gcTimeTotal - lastGcTimeTotal).build());
				lastGcTimeTotal = _gcTimeTotal;
				
				result.addPerfValue(gcTimeMajor.setLv(_gcTimeMajor - lastGcTimeMajor).build());
				lastGcTimeMajor = _gcTimeMajor;
				
				result.addPerfValue(gcTimeMinor.setLv(_gcTimeMinor - lastGcTimeMinor).build());
				lastGcTimeMinor = _gcTimeMinor;

				
				result.addPerfValue(gcCount.setLv(_gcCountTotal - lastGcCountTotal).build());
				lastGcCountTotal = _gcCountTotal;

				result.addPerfValue(gcCountMajor.setLv(_gcCountMajor - lastGcCountMajor).build());
				lastGcCountMajor = _gcCountMajor;

				result.addPerfValue(gcCountMinor.setLv(_gcCountMinor - lastGcCountMinor).build());
				lastGcCountMinor = _gcCountMinor;
				
				// concurrent user count
				int crntUserCnt = UserMeter.getInstance().getConcurrentUserCountAndReset(now - CONCURRENT_USR_SECTION_TIME);
				result.addPerfValue(concurrentUserCount.setFv(crntUserCnt).build());
				
				// Snapshot for getDump, taken after every value of this pass has been added.
				PerfValueCollector.collInterval2Result = result.clone();
			}

			private final PerfValue.Builder rps = PerfValue.newBuilder().setType(PVType.rps);
			private final PerfValue.Builder resTime = PerfValue.newBuilder().setType(PVType.resTime);
			private final PerfValue.Builder tps = PerfValue.newBuilder().setType(PVType.tps);
			private final PerfValue.Builder trCountSum = PerfValue.newBuilder().setType(PVType.trCountSum);
			private final PerfValue.Builder resTimeSum = PerfValue.newBuilder().setType(PVType.resTimeSum);
			private final PerfValue.Builder threadCount = PerfValue.newBuilder().setType(PVType.threadCount);
			private final PerfValue.Builder threadStarted = PerfValue.newBuilder().setType(PVType.threadStarted);
			private final PerfValue.Builder threadDaemonCount = PerfValue.newBuilder().setType(PVType.threadDaemonCount);
			private final PerfValue.Builder gcTime = PerfValue.newBuilder().setType(PVType.gcTime);
			private final PerfValue.Builder gcTimeMajor = PerfValue.newBuilder().setType(PVType.gcTimeMajor);
			private final PerfValue.Builder gcTimeMinor = PerfValue.newBuilder().setType(PVType.gcTimeMinor);
			
			private final PerfValue.Builder gcCount = PerfValue.newBuilder().setType(PVType.gcCount);
			private final PerfValue.Builder gcCountMajor = PerfValue.newBuilder().setType(PVType.gcCountMajor);
			private final PerfValue.Builder gcCountMinor = PerfValue.newBuilder().setType(PVType.gcCountMinor);
			private final PerfValue.Builder extCallCount = PerfValue.newBuilder().setType(PVType.externalCallCount);
			private final PerfValue.Builder concurrentUserCount = PerfValue.newBuilder().setType(PVType.concurrentUserCount);
		});
		// 10 s collector that only logs the PLC entered and waiting sizes at debug level when
		// plcUserThreshold is positive; it adds no values to the batch.
		all.add(new Collector(collInterval2) {
			@Override
			protected void doCollect(long now, PerfValuesBatch.Builder result) {
				AgentConfig config = AgentConfig.getConfig();
				if (config.plcUserThreshold > 0) {
					logger.debug("[MON][PLC] Enterd: {} Wating: {}", Bpm.enteredTicketMap.size(), Bpm.waitingQueue.size());
				}
			}
		});
		
		// 1 s topology collector that counts this instance's active transactions by elapsed bucket
		// and by current edge for the active topology message.
		topologyCollectors.add(new TopologyCollector(collInterval) {
			@Override
			protected void doCollect(long now, GPB.ActiveDataForTopology.Builder result) {
				AgentConfig config = AgentConfig.getConfig();
				
				ActiveToplogyInfo[] actTopologyInfos = Bpm.instance.getActiveTopologyInfos(now);
				int[] actTrCounts = new int[4];
				
				long elapsed= 0;
				
				// The map is reused and cleared, so edge counts cover only the transactions active
				// at this call.
				edgeCounterMap.clear();
				
				for (ActiveToplogyInfo actTopologyInfo : actTopologyInfos) {
					elapsed = actTopologyInfo.elapsed;
					// Buckets use strictly-less comparisons against the three configured
					// thresholds. With 3000, 8000 and 15000 ms, an elapsed time of 5000 goes to
					// bucket 1 and 15000 goes to bucket 3.
					if (elapsed < config.activeTrElapsedThreshold1)
						actTrCounts[0]++;
					else if (elapsed < config.activeTrElapsedThreshold2)
						actTrCounts[1]++;
					else if (elapsed < config.activeTrElapsedThreshold3)
						actTrCounts[2]++;
					else
						actTrCounts[3]++;						
					// Only edge ids above 0 are counted, with one counter per distinct id; three
					// transactions on edge 7 give one entry with count 3.
					if (actTopologyInfo.crntEdgeId > 0) {
						AtomicInteger counter = edgeCounterMap.get(actTopologyInfo.crntEdgeId);
						if (counter == null) {
							counter = new AtomicInteger();
							edgeCounterMap.put(actTopologyInfo.crntEdgeId, counter);
						}
						counter.incrementAndGet();
					}
				}
				result.setActiveTrCount1(actTrCounts[0]).setActiveTrCount2(actTrCounts[1]).setActiveTrCount3(actTrCounts[2]).setActiveTrCount4(actTrCounts[3]);
				
				logger.trace("[Topology] My Active Node {}", actTrCounts);
				for (Iterator<Map.Entry<Long, AtomicInteger>> counterItor = edgeCounterMap.entrySet().iterator(); counterItor.hasNext();) {
					Map.Entry<Long, AtomicInteger> entry = counterItor.next();
					// One builder is reused for every edge entry. The trace line reads it right
					// after the add, so it shows the edge just added.
					result.addEdgePv(tpActCountBuilder.setActiveCount(entry.getValue().get()).setEdgeId(entry.getKey()));
					logger.trace("[Topology] My Active Edges. id: {} count: {}", tpActCountBuilder.getEdgeId(), tpActCountBuilder.getActiveCount());
				}
			}
			
			final GPB.TopologyActiveCount.Builder tpActCountBuilder = GPB.TopologyActiveCount.newBuilder();
			final Map<Long, AtomicInteger> edgeCounterMap = new HashMap<Long, AtomicInteger>();
		});
		
		// 1 s app group collector. Per group it reports request and response counts, average
		// response time, active SQL and external calls, distinct active users, and active
		// transactions by elapsed bucket.
		agCollectors.add(new AgCollector(collInterval) {
			// Per-group scratch maps rebuilt on every call: the [sql, external] active pair, four
			// elapsed-bucket counts, and the set of client ids.
			final HashMap<Long, int[]> actCountingMap = new HashMap<Long, int[]>();
			final HashMap<Long, int[]> actTrCountingMap = new HashMap<Long, int[]>();
			final HashMap<Long, HashSet<UUID>> userMap = new HashMap<Long, HashSet<UUID>>();
			
			// Returns the group's counter pair, creating a zeroed one on first use, so it never
			// returns null; the two getters below follow the same pattern.
			private int[] getActCounter(long id) {
				int[] counts = actCountingMap.get(id);
				if (counts == null) {
					counts = new int[2];
					actCountingMap.put(id, counts);
				}
				return counts;
			}
			
			private int[] getActTrCounter(long id) {
				int[] counts = actTrCountingMap.get(id);
				if (counts == null) {
					counts = new int[4];
					actTrCountingMap.put(id, counts);
				}
				return counts;
			}
			private HashSet<UUID> getAgUids(long id) {
				HashSet<UUID> uids = userMap.get(id);
				if (uids == null) {
					uids = new HashSet<UUID>();
					userMap.put(id, uids);
				}
				return uids;
			}
			
			@Override
			protected void doCollect(long now, PerfValuesBatchForAg.Builder[] results) {
				actCountingMap.clear();
				actTrCountingMap.clear();
				userMap.clear();;
				
				AgentConfig config = AgentConfig.getConfig();
				Tracer2[] tracers = Bpm.instance.getAllTracer();
				// A tracer contributes only if it has app group ids and a currently traced
				// transaction; tracers lacking either are skipped.
				for (Tracer2 tracer : tracers) {
					long[] agIds = tracer.getAppGroupIds();
					if (agIds == null)
						continue;
					
					TracedData tr = tracer.getCurrentTraced();
					if (tr == null)
						continue;
					
					// SQL takes precedence over external: a transaction flagged for both is
					// counted only as active SQL, once in each of its groups.
					if (tr.pdp.countSql) {
						for (long agId : agIds)
							getActCounter(agId)[0] ++;
					} else if (tr.pdp.countExternal) {
						for (long agId : agIds)
							getActCounter(agId)[1] ++;
					}
					// Client ids go into a set per group, so one client with several active
					// transactions counts as one user.
					UUID uid = tracer.getClientId();
					if (uid != null) {
						for (long agId : agIds)
							getAgUids(agId).add(uid);
					}
					// the active transaction is counted for the first app group only
					if (agIds.length > 0) {
						long agId = agIds[0];
						long createdAt = tracer.getTrStartTime();
						// A start time of 0 or less leaves the transaction out of the elapsed
						// buckets; the thresholds are the same ones the topology collector uses.
						if (createdAt > 0) {
							long elapsed = now - createdAt;
							if (elapsed < config.activeTrElapsedThreshold1)
								getActTrCounter(agId)[0]++;
							else if (elapsed < config.activeTrElapsedThreshold2)
								getActTrCounter(agId)[1]++;
							else if (elapsed < config.activeTrElapsedThreshold3)
								getActTrCounter(agId)[2]++;
							else
								getActTrCounter(agId)[3]++;
						}
					}
				}
				// Groups without a transaction summary get no values at all in this pass.
				for (PerfValuesBatchForAg.Builder result : results) {
					long agId = result.getAppGroupId();
					InternalTrSummaryByAg its = Bpm.instance.getAgTrSummary(agId);
					if (its == null)
						continue;
					
					int reqCount = its.getReqCountAndReset();
					result.addPerfValue(agReqCount.setLv(reqCount).build());

					int[] resCntByElapsed = its.getResCountByElpasedAndReset();
					long resTime = its.getResTimeAndReset();
					
					// Response counts and time are read with reset every second. The average is
					// time divided by the sum of the four buckets; for example 900 ms over {2, 1,
					// 0, 0} gives 300.0.
					long resCount = resCntByElapsed[0] + resCntByElapsed[1] + resCntByElapsed[2] + resCntByElapsed[3];
					result.addPerfValue(agTrCount.setLv(resCount).build());
					result.addPerfValue(agTps1.setFv(resCntByElapsed[0]).build());
					result.addPerfValue(agTps2.setFv(resCntByElapsed[1]).build());
					result.addPerfValue(agTps3.setFv(resCntByElapsed[2]).build());
					result.addPerfValue(agTps4.setFv(resCntByElapsed[3]).build());
					
					float avgResTime = 0f;
					if (resCount > 0) {
						avgResTime = (float) resTime / resCount;
					}
					
					result.addPerfValue(agResTime.setFv(avgResTime).build());
					
					// Groups with no active work still report zeros here, because the getters
					// create empty entries.
					int[] counters = getActCounter(agId);
					if (counters != null) {
						result.addPerfValue(agActiveSqlCount.setLv(counters[0]).build());
						result.addPerfValue(agActiveExternalCallCount.setLv(counters[1]).build());
					}
					
					HashSet<UUID> users = getAgUids(agId);
					if (users != null) {
						result.addPerfValue(agActiveUserCount.setLv(users.size()).build());
					}
					
					// The active transaction total is the sum of the four buckets and is sent
					// before the buckets themselves.
					counters = getActTrCounter(agId);
					result.addPerfValue(agActiveTrCount.setLv(counters[0] + counters[1] + counters[2] + counters[3]).build());
					result.addPerfValue(agActiveTrCount1.setLv(counters[0]).build());
					result.addPerfValue(agActiveTrCount2.setLv(counters[1]).build());
					result.addPerfValue(agActiveTrCount3.setLv(counters[2]).build());
					result.addPerfValue(agActiveTrCount4.setLv(counters[3]).build());						
				}
			}
			
			private final PerfValue.Builder agReqCount = PerfValue.newBuilder().setType(PVType.agReqCount);
			private final PerfValue.Builder agResTime = PerfValue.newBuilder().setType(PVType.agResTime);
			private final PerfValue.Builder agTrCount = PerfValue.newBuilder().setType(PVType.agTrCount);
			
			private final PerfValue.Builder agTps1 = PerfValue.newBuilder().setType(PVType.agTps1);
			private final PerfValue.Builder agTps2 = PerfValue.newBuilder().setType(PVType.agTps2);
			private final PerfValue.Builder agTps3 = PerfValue.newBuilder().setType(PVType.agTps3);
			private final PerfValue.Builder agTps4 = PerfValue.newBuilder().setType(PVType.agTps4);
			
			private final PerfValue.Builder agActiveSqlCount = PerfValue.newBuilder().setType(PVType.agActiveSqlCount);
			private final PerfValue.Builder agActiveExternalCallCount = PerfValue.newBuilder().setType(PVType.agActiveExternalCallCount);
			private final PerfValue.Builder agActiveUserCount = PerfValue.newBuilder().setType(PVType.agActiveUserCount);
			private final PerfValue.Builder agActiveTrCount = PerfValue.newBuilder().setType(PVType.agActiveTrCount);
			private final PerfValue.Builder agActiveTrCount1 = PerfValue.newBuilder().setType(PVType.agActiveTrCount1);
			private final PerfValue.Builder agActiveTrCount2 = PerfValue.newBuilder().setType(PVType.agActiveTrCount2);
			private final PerfValue.Builder agActiveTrCount3 = PerfValue.newBuilder().setType(PVType.agActiveTrCount3);
			private final PerfValue.Builder agActiveTrCount4 = PerfValue.newBuilder().setType(PVType.agActiveTrCount4);			
		});
		// 5 s app group collector for concurrent users. A group missing from the UserMeter map
		// gets no value, and only index 0 of its count array is sent.
		agCollectors.add(new AgCollector(agCollInterval2) {
			@Override
			protected void doCollect(long now, PerfValuesBatchForAg.Builder[] results) {
				HashMap<Long, int[]> countMap = UserMeter.getInstance().getAgCCurrentUserCounts();
				for (PerfValuesBatchForAg.Builder result : results) {
					long agId = result.getAppGroupId();
					int[] count = countMap.get(agId);
					if (count != null) {
						result.addPerfValue(agConcurrentUserCount.setFv(count[0]).build());
					}
				}
			}
			
			private final PerfValue.Builder agConcurrentUserCount = PerfValue.newBuilder().setType(PVType.agConcurrentUserCount);
		});
	}
	
	/**
	 * Builds a dump of the last 1 s and 10 s batches; either one is skipped while it is still
	 * null, before its first collection.
	 */
	public static Dump getDump() {
		Dump dump = new Dump("PERFORMANCE VALUE DUMP");
		// The static references are copied to locals, so each loop works on one snapshot even if
		// the collector thread replaces it meanwhile.
		final PerfValuesBatch.Builder result1 = collIntervalResult;
		final PerfValuesBatch.Builder result2 = collInterval2Result;
		
		if (result1 != null) {
			for (Iterator<PerfValue> vItor = result1.getPerfValueList().iterator(); vItor.hasNext();) {
				PerfValue value = vItor.next();
				// A non-negative long value is shown as the long; otherwise the float value is
				// shown. The same rule applies to both snapshots.
				if (value.getLv() >= 0)
					dump.add(new Dump.PerfValueDump(value.getType().toString(), value.getLv()));
				else
					dump.add(new Dump.PerfValueDump(value.getType().toString(), value.getFv()));
			}
		}
		
		if (result2 != null) {
			for (Iterator<PerfValue> vItor = result2.getPerfValueList().iterator(); vItor.hasNext();) {
				PerfValue value = vItor.next();
				if (value.getLv() >= 0)
					dump.add(new Dump.PerfValueDump(value.getType().toString(), value.getLv()));
				else
					dump.add(new Dump.PerfValueDump(value.getType().toString(), value.getFv()));
			}
		}
		
		return dump;
	}

	/**
	 * Logs the thread name, then starts the thread.
	 */
	@Override
	public void start() {
		logger.info("{} starts.", getName());
		super.start();
	}
	
	/**
	 * Clearing the flag ends the loop at its next check. Unlike shutdown, it does not interrupt,
	 * so the current sleep and collection finish first.
	 */
	public void setRun(boolean run) {
		this.run = run;
	}
	
	/**
	 * Main loop: sleeps to the next 1 s tick, checks the agent status, runs the instance, topology
	 * and app group collectors, and sends what they produced. It exits on status 0, on an
	 * interrupt once run is cleared, or on an error outside the per-tick handler.
	 */
	@Override
	public void run() {
		String exitReason = "";
		try {
			LogUtil.logThreadStart(logger);
			
			long now;
			// next is the wall-clock time of the upcoming tick; the first tick comes one interval
			// after the start.
			long next = System.currentTimeMillis() + collInterval;
			
			// The trace level is read once, so a later level change does not affect this loop's
			// trace logs.
			boolean enableTrace = logger.getEffectiveLevel().levelInt <= Level.TRACE.levelInt;
	
			while(run) {
				try {
					now = System.currentTimeMillis();
					
					// A late tick skips the missed ticks instead of running them back to back.
					// With next at 10000 and now at 13500, next advances through 11000 and 12000
					// to 13000, the first value above now - 1000, and the step below makes it
					// 14000.
					if (now < next) {
						Thread.sleep(next - now);
					} else {
						logger.warn("collection takes too long: {} more than {}.", now - next, collInterval);
						while (next <= now - collInterval)
							next += collInterval;
					}
					// After this step, next is the following tick, and that value, not the current
					// time, is what the collectors receive as the scheduled time.
					next += collInterval;
					
					final AgentConfig config = AgentConfig.getConfig();
					// 0: stopped
					if (config.status == 0) {
						exitReason = "Agent state changed. status: STOP";
						break;
					}
										
					// collectionTime is taken after the status check and is the value doCollect
					// receives as now.
					long collectionTime = System.currentTimeMillis();
					
					// Status 2 enables sending. With any other non-zero status the collectors
					// still run and reset their counters, but nothing is sent.
					final boolean enabledCollect = (config.status == 2);
										
					// The instance batch builder is reused: it is cleared, filled by every due
					// collector, and sent only when it holds at least one value.
					pvbBuilder.clear();
					for (Collector c : all)
						c.collect(next, collectionTime, pvbBuilder);
					
					if (enabledCollect) {
						if (pvbBuilder.getPerfValueCount() > 0) {
							wsh.send(pvbBuilder);
							if (enableTrace)
								logger.trace("Collected. inst-id: {}, values: {} ", pvbBuilder.getId(), pvbBuilder.getPerfValueCount());
						}
					}
					
					// Topology data is collected only when active topology is enabled. Once
					// collected, it is sent on every tick, carrying the instance id and bucket
					// counts even when there are no edges.
					if (TopologyMeta.isEnableActiveTopology()) {
						actTopologyBuilder.clear().setInstanceId(config.instanceId);
						for (TopologyCollector c : topologyCollectors)
							c.collect(next, collectionTime, actTopologyBuilder);
						
						if (enabledCollect) {
							wsh.send(actTopologyBuilder);
							if (enableTrace)
								logger.trace("[Topology] send: {}", actTopologyBuilder);
						}
					}
					
					// When the app group init time differs from agChangedTime, builders are
					// rebuilt from the current group ids, or set to null when there are none.
					// Otherwise the existing builders are cleared but keep their instance and
					// group ids.
					if (agChangedTime != AppGroupHelper.getInitTime()) {
						long[] agIds = AppGroupHelper.getAppGroupIds();
						if (agIds == null || agIds.length == 0) {
							agPvbBuilders = null;
						} else {
							ArrayList<PerfValuesBatchForAg.Builder> pvbList = new ArrayList<PerfValuesBatchForAg.Builder>();
							for (long agId : agIds) {
								pvbList.add(PerfValuesBatchForAg.newBuilder().setInstanceId(config.instanceId).setAppGroupId(agId));
							}
							agPvbBuilders = (PerfValuesBatchForAg.Builder[]) pvbList.toArray(new PerfValuesBatchForAg.Builder[pvbList.size()]);
						}
					} else if (agPvbBuilders != null) {
						for (PerfValuesBatchForAg.Builder pvb : agPvbBuilders) {
							long agId = pvb.getAppGroupId();
							pvb.clear().setInstanceId(config.instanceId).setAppGroupId(agId);
						}
					}
					
					// App group collectors run only when at least one group builder exists, and
					// each group batch is sent only if it holds values.
					if (agPvbBuilders != null) {
						for (AgCollector c : agCollectors)
							c.collect(next, collectionTime, agPvbBuilders);
						
						if (enabledCollect) {
							for (PerfValuesBatchForAg.Builder pvbBuilderAg : agPvbBuilders) {
								if (pvbBuilderAg.getPerfValueCount() > 0) {
									wsh.send(pvbBuilderAg);
									if (enableTrace)
										logger.trace("Collected. ag-id: {}, values: {} ", pvbBuilderAg.getAppGroupId(), pvbBuilderAg.getPerfValueCount());
								}
							}
						}
					}
				}  catch (InterruptedException e) {
					// An interrupt during the sleep lands here. The loop ends only if run was
					// cleared first, as shutdown does; otherwise it goes on with the next tick.
					exitReason = "by interrupt.";
				} catch (VirtualMachineError e) {
					// After a JVM error, the next tick is pushed five intervals (5000 ms) later
					// before collection resumes.
					next += collInterval * 5;
					LogUtil.logError(logger, e, "jvm error. {} {}", e.getClass().getName(), e.getMessage());
				} catch (Throwable t) {
					// Any other failure is logged, and the loop continues with the next tick.
					LogUtil.shouldNotHappenException(logger, t);
				}
			}
		} catch(Throwable t) {
			LogUtil.shouldNotHappenException(logger, t);
			exitReason = "by error. " + t.getMessage();
		} finally {
			// Forcing status 0 on exit makes the agent read as stopped, whatever ended the loop.
			AgentConfig.getConfig().status = 0;
			LogUtil.logThreadEnd(logger, exitReason);
		}
	}
	
	/**
	 * These lists are filled in the constructor body. Instance field initializers run before that
	 * body, so the lists already exist there even though they are declared below it.
	 */
	private final ArrayList<Collector> all = new ArrayList<Collector>();
	private final ArrayList<TopologyCollector> topologyCollectors = new ArrayList<TopologyCollector>();
	private final ArrayList<AgCollector> agCollectors = new ArrayList<AgCollector>();
	/**
	 * Builders reused across ticks by the run loop: the instance batch, the per-group batches
	 * (null when there are no app groups), and the active topology message.
	 */
	final PerfValuesBatch.Builder pvbBuilder = PerfValuesBatch.newBuilder();
	PerfValuesBatchForAg.Builder[] agPvbBuilders = null;
	final ActiveDataForTopology.Builder actTopologyBuilder = ActiveDataForTopology.newBuilder();
	/**
	 * Compared each tick against AppGroupHelper's init time to decide whether the per-group
	 * builders are rebuilt.
	 */
	private long agChangedTime = 0;
	
	/**
	 * Base for instance-wide collectors: collect runs doCollect only when the collector's own
	 * interval has elapsed, measured on scheduled tick times.
	 */
	private abstract class Collector {
		final long interval;
		private long _next;
		
		Collector(long interval) {
			this.interval = interval;
		}

		/**
		 * Adds the values collected at {@code now} to {@code result}.
		 */
		protected abstract void doCollect(long now, PerfValuesBatch.Builder result);
		
		void collect(long scheduled, long actual, final PerfValuesBatch.Builder result) {
			// _next starts at 0, so the first call always runs. If the 10 s collector first runs
			// at scheduled time S, _next becomes S + 10000, and it runs again ten 1 s ticks later,
			// or at the first later tick when ticks were skipped.
			if (scheduled < _next) return;
			doCollect(actual, result);
			// _next advances from the scheduled time rather than the actual time, so a slow
			// collection does not shift later runs.
			_next = scheduled + interval;
		}
	}
	
	/**
	 * Uses the same scheduling as Collector, but fills the active topology message.
	 */
	private abstract class TopologyCollector {
		final long interval;
		private long _next;
		
		TopologyCollector(long interval) {
			this.interval = interval;
		}

		protected abstract void doCollect(long now, ActiveDataForTopology.Builder result);
		
		void collect(long scheduled, long actual, final ActiveDataForTopology.Builder actTopologyBuilder) {
			if (scheduled < _next) return;
			
			doCollect(actual, actTopologyBuilder);
			_next = scheduled + interval;
		}
	}
	
	/**
	 * Uses the same scheduling as Collector, but fills every per-group batch in one call.
	 */
	private abstract class AgCollector {
		final long interval;
		private long _next;
		
		AgCollector(long interval) {
			this.interval = interval;
		}

		protected abstract void doCollect(long now, PerfValuesBatchForAg.Builder[] results);
		
		void collect(long scheduled, long actual, final PerfValuesBatchForAg.Builder[] results) {
			if (scheduled < _next) return;
			
			doCollect(actual, results);
			_next = scheduled + interval;
		}
	}

	/**
	 * Clears the flag first and then interrupts, so a sleeping loop wakes, sees run as false and
	 * exits.
	 */
	@Override
	public void shutdown() {
		run = false;
		this.interrupt();
	}
}
