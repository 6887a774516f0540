/*
 * Builds the agent's runtime settings from a parsed YAML map, with com.zentenia.* and
 * org.glassfish.tyrus.client.* JVM system properties laid over it, into one immutable snapshot
 * held in a static field. initialize builds a new snapshot, publishes it, hands it to every
 * registered update callback, writes a copy to the repo directory and applies the logging
 * settings, and update re-runs that path on a merged map. The constructor reads each key with a
 * default, ties most tracing flags to the collection status, and turns URI patterns and rule lists
 * into PatternRule objects. Some parsed values are also written into static fields of Config, so
 * they are global. Separate helpers check file permissions and edit the on-disk config.yaml.
 */
package com.zentenia.bpmagent.config;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmcommon.NetworkInterfaceUtil;
import com.zentenia.bpmcommon.Util;
import com.zentenia.bpmcommon.exception.InitializationException;
import com.zentenia.bpmcommon.meta.LibMeta;
import com.zentenia.bpmcommon.util.FileUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.WeakHashMap;
import com.zentenia.suji.Config;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.YamlHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class AgentConfig {
	/**
	 * The current snapshot. It stays null until the first successful initialize, and a later call
	 * replaces it with a new object rather than changing it in place, so a reader holding an old
	 * reference keeps consistent values.
	 */
	private static volatile AgentConfig instance = null;

	/**
	 * Registered listeners, each stored as both key and value, so registering the same callback
	 * object twice keeps one entry.
	 */
	private static Map<UpdateCallbackIf, UpdateCallbackIf> callbackTable = new WeakHashMap<UpdateCallbackIf, UpdateCallbackIf>();
	/**
	 * Registers the callback for every later initialize and returns the current snapshot, which is
	 * null before the first successful initialize; the callback is not called for the snapshot
	 * returned here.
	 */
	public static AgentConfig getConfig(UpdateCallbackIf updateCallback) {
		callbackTable.put(updateCallback, updateCallback);
		return instance;
	}

	/**
	 * Returns the current snapshot, or null until initialize has succeeded once.
	 */
	public static AgentConfig getConfig() {
		return instance;
	}

	/**
	 * Parses the YAML text through YamlHelper and passes the map on; if parsing yields null, the
	 * overload below returns false.
	 */
	public static boolean initialize(Logger logger, String cfgYaml) {
		Map<String, Object> configMap = YamlHelper.getYaml(logger, cfgYaml);
		return initialize(logger, configMap);
	}

	/**
	 * Returns false, leaving the previous snapshot in place, when the map is null or the
	 * constructor throws InitializationException. On success it publishes the snapshot, notifies
	 * callbacks, saves the map and applies the log settings, in that order.
	 */
	public static boolean initialize(Logger logger, Map<String, Object> configMap) {
		if (configMap == null) {
			return false;
		}

		// System properties are merged on every initialize, including calls made from update, so a
		// -D value always wins over the same key in the YAML or in an update map.
		final Properties jvmProps = System.getProperties();
		final Iterator<Map.Entry<Object, Object>> propItor = jvmProps.entrySet().iterator();
		while (propItor.hasNext()) {
			final Map.Entry<Object, Object> prop = propItor.next();
			String key = prop.getKey().toString();
			String value = null;
			// Only the last dotted segment becomes the config key, so
			// -Dcom.zentenia.any.logLevel=DEBUG sets "logLevel". These entries overwrite keys
			// from the YAML map, and the caller's map is changed in place.
			if (key.startsWith("com.zentenia.")) {
				key = key.substring(key.lastIndexOf(".") + 1);
				value = prop.getValue().toString();
			} else if (key.startsWith("org.glassfish.tyrus.client.")) {
				value = prop.getValue().toString();
			}
			if (value != null) {
				// Only all-digit strings become numbers. "300" becomes Integer 300, while "-5" and
				// "1.5" stay strings. A digit string beyond int range becomes Long, and one of 19 or
				// more digits stays a string.
				if (Pattern.matches("^([0-9]{1,18})$", value)) {
					final long num = Long.parseLong(value);
					if (num <= Integer.MAX_VALUE) {
						configMap.put(key, Integer.valueOf((int)num));
					} else {
						configMap.put(key, Long.valueOf(num));
					}
				} else {
					configMap.put(key, value);
				}
			}
		}

		final AgentConfig copyConfig;
		try {
			// The new object is built in a local first, so a throw from the constructor never
			// reaches the instance field and the running agent keeps its last good settings.
			copyConfig = new AgentConfig(logger, configMap);
		} catch (InitializationException e) {
			logger.error("Configuration initialization failed. {}", e.getMessage());
			return false;
		}
		// Published before the callbacks run, so a callback that calls getConfig() already sees
		// the new snapshot.
		instance = copyConfig;

		// 구성 변경 발생시 각 모듈에 전달
		final Object[] callbacks = callbackTable.values().toArray();
		// The callbacks were copied to an array just above, so a callback that registers another
		// listener while running does not change the table being iterated.
		if (callbacks != null) {
			for (final Object callback : callbacks) {
				if (callback != null) {
					((UpdateCallbackIf)callback).onUpdate(copyConfig);
				}
			}
		}

		// Runs after the callbacks; failures inside saveYaml are only logged, so they never change
		// the true result.
		saveYaml(logger, configMap);

		// Log level and rolling file limits are read from the new snapshot, so the logLevel
		// normalization and the file size limits in the constructor are what reach Logback.
		final LoggerContext lc = (LoggerContext)logger.getLoggerContext();
		LogUtil.setLogLevel(lc, LogUtil.getLogLevel(copyConfig.logLevel));
		if (! LogUtil.setFileAppenderTotalSize(lc, copyConfig.logMaxFileSize, copyConfig.logMaxHistory, copyConfig.logTotalSize)) {
			logger.error("cannot set file appender total size.");
		}

		return true;
	}

	/**
	 * Returns true only when the agent directory exists and is readable and writable, and
	 * config.yaml inside it exists and is readable and writable. Each failing check logs its
	 * reason and stops there.
	 */
	public static boolean havePermission(Logger logger) {
		final File agentDir = new File(Config.agentDir);
		if (! agentDir.exists()) {
			logger.error("The configuration path does not exist {}", agentDir.getAbsolutePath());
			return false;
		}
		if (! agentDir.canWrite() || ! agentDir.canRead()) {
			logger.error("Permission not found {}. read: {} write: {}",
			             agentDir.getAbsolutePath(), agentDir.canRead(), agentDir.canWrite());
			return false;
		}

		final File configFile = new File(new File(Config.agentDir).getAbsolutePath().concat("/config.yaml"));
		if (! configFile.exists()) {
			logger.error("The configuration file does not exist. {}", configFile.getAbsolutePath());
			return false;
		}

		if (! configFile.canWrite() || ! configFile.canRead()) {
			logger.error("Permission not found {}. read: {} write: {}",
			             configFile.getAbsolutePath(), configFile.canRead(), configFile.canWrite());
			return false;
		}

		return true;
	}

	public static boolean updateYaml(Logger logger, String param, Object value) {
		// Edits config.yaml on disk only; the running snapshot is unchanged until initialize or
		// update is called with the new values.
		final File configFile = new File(new File(Config.agentDir).getAbsolutePath().concat("/config.yaml"));
		if (! configFile.exists()) {
			logger.error("The configuration file does not exist. {}", configFile.getAbsolutePath());
			return false;
		}
		try {
			// The current file is copied to config.yaml.old before rewriting, so if setting the
			// value or writing fails, the previous text is still on disk in the backup.
			final File backupFile = new File(configFile.getAbsolutePath()+ ".old");
			FileUtil.copyFile(configFile, backupFile, true);
			final byte[] configData = FileUtil.read(configFile);
			// Decoded and written back as UTF-8.
			final String orgConfigText = new String(configData, "utf-8");
			// YamlHelper.set works on the raw text and returns the edited text, which replaces the
			// whole file.
			final String upConfigText = YamlHelper.set(logger, orgConfigText, param, value);
			FileUtil.write(configFile, upConfigText, "utf-8", false);
			logger.info("The configuration was updated {}. {}: {}", configFile.getAbsolutePath(), param, value);
		} catch (Exception e) {
			logger.error("Update error {}. {}", e.getMessage(), configFile.getAbsolutePath());
			return false;
		}
		return true;
	}

	/**
	 * Writes the applied settings to conf/last.config.yaml under the repo directory. Every error,
	 * including a failure to create the directory, is caught and logged, so it never stops
	 * initialize.
	 */
	private static void saveYaml(Logger logger, Map<String, Object> configMap) {
		// 현재 에이전트에 적용된 옵션 정보를 yaml 로 Repo 디렉토리에 저장합니다.
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			final File lastConfig = new File(new File(Config.repoDir).getAbsolutePath() + "/conf/last.config.yaml");
			final File lastConfigDir = lastConfig.getParentFile();
			// When the directory is missing and mkdirs fails, the message states whether a missing
			// write permission is the cause.
			if (! lastConfigDir.exists() && ! lastConfigDir.mkdirs()) {
				if (!lastConfigDir.canWrite()) {
					throw new Exception("could not create internal path. write permission required." + lastConfigDir.getAbsolutePath());
				} else {
					throw new Exception("could not create internal path" + lastConfigDir.getAbsolutePath());
				}
			}
			fos = new FileOutputStream(lastConfig);
			bos = new BufferedOutputStream(fos);
			// A copy is dumped so that removing "credential" does not remove it from the map the
			// snapshot keeps for getters and update.
			final Map<String, Object> dumpMap = new HashMap<String, Object>();
			dumpMap.putAll(configMap);
			dumpMap.remove("credential");
			bos.write(YamlHelper.dump(dumpMap).getBytes());
			bos.flush();
			logger.debug("The last configuraion was saved {}", lastConfig.getAbsolutePath());
		} catch (Throwable t) {
			logger.error("save error. {}", t.getMessage());
		} finally {
			// The buffered stream is closed before the file stream it wraps, and close errors are
			// ignored so they cannot hide the result already logged.
			if (bos != null) {
				try { bos.close(); } catch (IOException ex) { }
			}
			if (fos != null) {
				try { fos.close(); } catch (IOException ex) { }
			}
		}
	}

	/** 1초 간격 수집*/
	public final long collInterval = 1000L;
	/** 10초 간격 수집*/
	public final long collInterval2 = 10000L;
	/** 메시지 전송 간격 (0.3 초)*/
	public final long wsSendInterval = 300L;

	@Config.Property(false)
	private static final long serialVersionUID = 1L;

	/**
	 * The full merged map this snapshot was built from; the generic getters read it, and update
	 * starts from it.
	 */
	@Config.Property(false)
	private final Map<String, Object> cfgMap;

	/**
	 * Used by the list loaders and getProperties to log, since those run after the static
	 * initialize call has returned.
	 */
	@Config.Property(false)
	private Logger logger;

	public final int wasPort;
	public final String agentIp;
	public final String libDir;
	public final String agentDir;
	/**
	 * Always 0 or more in a built snapshot, because the constructor throws when it is negative.
	 */
	public final long instanceId;
	public final int initProtocolVersion;
	/**
	 * Always within Thread.MIN_PRIORITY to Thread.MAX_PRIORITY after the constructor's clamp.
	 */
	public final int priority;
	public final long svcStartDelay;

	public final int trProfileMax;
	public final long trElpsedThreshold;
	public final int trElpsedThresholdLevel;
	public final long trProfileElapsedThreshold;
	public final long activeTrElapsedThreshold1;
	public final long activeTrElapsedThreshold2;
	public final long activeTrElapsedThreshold3;
	/**
	 * Left non-final because it is assigned inside a switch; it ends up as 0, 1 or 2.
	 */
	public int status;

	public final boolean fmTrace;
	public final boolean fmShowFmlog;
	public final boolean fmInsertTrInfoHeader;
	public final boolean fmInsertTrInfoElem;
	public final boolean fmAutoReportHtml;
	public final boolean fmAutoReportAjax;

	public final boolean traceServlet;
	public final boolean traceFile;
	public final boolean traceSocket;
	public final boolean traceEjb;
	public final boolean traceJndi;
	public final boolean traceHttpConn;
	public final boolean traceTp;
	public final boolean traceSap;
	public final boolean traceUserDef;
	public final boolean traceSpring;
	public final int traceCpuLevel;
	public final boolean traceMethodParams;
	public final boolean traceMethodReturn;

	public final boolean traceSerlvetParams;
	public final String[] servletParameterNames;
	public final String[] uuidServletParamNames;
	public final String[] guidServletParamNames;

	public final boolean traceSessionProps;
	public final String[][] sessionPropNames;
	public final String[][] uuidSessionPropNames;
	public final String[][] guidSessionPropNames;

	/**
	 * Null when there are no patterns; otherwise it also holds the plc redirection URI as a
	 * pattern.
	 */
	public final PatternRule[] servletExcludeUri;
	/**
	 * Null when app_name_rules is absent; a rule rejected during parsing leaves its slot null.
	 */
	public final AppNameRule[] appNameRulePattern;

	public final boolean traceJdbc;
	public final boolean traceJdbcConn;
	public final boolean traceJdbcConnId;
	public final boolean traceJdbcStmt;
	public final boolean traceJdbcResultSet;
	public final boolean traceJdbcConnPool;
	public final int sqlFormattingLevel;
	public final boolean traceSqlComments;
	public final boolean useJdbcWrapper;
	public final boolean useJdbcDsWrapper;
	public final boolean useJdbcConnWrapper;
	public final boolean useJdbcStmtWrapper;
	/**
	 * 0 for "proxy" or any unknown mode, 1 for "bci".
	 */
	public final short jdbcWrapperMode;

	public final boolean traceException;
	/**
	 * Null when trace_issue_exception_include is absent or empty.
	 */
	public String[] exceptionIncludeClasses = null;
	public String[] exceptionExcludeClasses = {"weblogic.servlet.jsp.AddToMapException",
			"java.io.FileNotFoundException"};
	@Deprecated
	public final boolean exceptionTransactionOnly;
	/**
	 * Defaults to 0 when trace_issue_exception_txonly is true and to 1 when it is false; an
	 * explicit trace_issue_exception_level replaces that default.
	 */
	public final int exceptionTraceLevel;

	public final boolean traceConnNotClosed;
	public final boolean traceStmtNotClosed;
	public final boolean traceResltSetNotClosed;
	public final boolean traceFileNotClosed;

	public final int fetchCountThreshold;
	public final int collSizeThreshold;
	public final float collSizeExpandRatio;
	public final long collAccThreshold;

	/**
	 * Threshold of the catch-all rule placed last in trElapsedRulePattern.
	 */
	private final long trElapsedThreshold;
	/**
	 * Always has at least one element, and the last one is always the catch-all "**" rule.
	 */
	public final IssueRule4SlowRes[] trElapsedRulePattern;
	public final long jdbcElapsedThreshold;
	public final int cpuUsedThreshold;
	public final long cpuTimeThreshold;
	public final int recursiveCallThreshold;
	public final int plcCountThreshod;

	public final int stackDepthLimit;
	public final int sqlLengthLimit;
	public final int paramLengthLimit;
	public final int issueCountLimit;

	/**
	 * Null when there are no patterns; like servletExcludeUri, it gets the plc redirection URI
	 * added.
	 */
	public final PatternRule[] plcExcludeUri;
	public final int plcTxThreshold;
	public final int plcUserThreshold;
	public final String plcMsg;
	public final String plcMsgSource;
	public final String plcRedirectUri;
	public final String plcWaitingMsg;
	public final String plcWaitingMsgSource;
	public final int plcWaitingCheckInterval;
	public final int plcWaitingTimeOut;
	public final int plcSessionTimeOut;
	public final int plcExpireTime;
	public final long plcManagerInterval;

	public final int wsBufferSize;
	public final int wsChunkCount;
	public final int wsChunkingSize;
	public final int maxSendQueueSize;
	public final int maxCachedStringSize;
	public final int stringCacheCapacity;

	public final String logLevel;
	public final int logTotalSize;
	public final int logMaxHistory;
	public final int logMaxFileSize;

	public final boolean packetDump;
	public final boolean heapDumpAuto;
	public final int heapDumpThreshold;
	public final long heapDumpMeasurementTime;
	public final int heapDumpOccurCount;
	public final int heapDumpMaxFiles;

	public final boolean useDns;
	public final boolean enableCache;
	public final boolean useUnsafe;
	public final String wsClientHandler;
	/**
	 * Bit set built in the constructor from useCookie, useIpUUID and clientIdentifier.
	 */
	public final byte clientIdentifier;

	/**
	 * @param cfgMap Configuration map
	 * @throws InitializationException error
	 */
	private AgentConfig(Logger logger, Map<String, Object> cfgMap) throws InitializationException {
		this.logger = logger;
		this.cfgMap = cfgMap;

		// Missing wasPort gives 0.
		wasPort             = YamlHelper.getInt(cfgMap, "wasPort", Integer.valueOf(0));
		String setAgentIp     = YamlHelper.getString(cfgMap, "agentIp");
		// Without agentIp in the config, the first address from NetworkInterfaceUtil is used; the
		// field stays null when no address is found.
		if (setAgentIp == null) {
			final List<String> allLocalIps = NetworkInterfaceUtil.getIps(logger);
			if (allLocalIps != null && allLocalIps.size() > 0) {
				setAgentIp = allLocalIps.get(0);
			}
		}
		agentIp = setAgentIp;
		libDir = new File(YamlHelper.getString(cfgMap, "libDir")).getAbsolutePath();
		// agentDir falls back to libDir, and both are stored as absolute paths.
		agentDir = new File(YamlHelper.getString(cfgMap, "agentDir", libDir)).getAbsolutePath();
		instanceId = YamlHelper.getLong(cfgMap, "instanceId", Long.valueOf(-1));

		// The build number of the Bpm library version is the default protocol version, with 1074
		// used only when that build number is 0.
		final int defProtoVer = LibMeta.getVersion(Bpm.class).getBuild();
		initProtocolVersion = YamlHelper.getInt(cfgMap, "initProtocolVersion",
		                                        Integer.valueOf(defProtoVer == 0 ? 1074 : defProtoVer));
		// Out-of-range values are clamped: 15 becomes Thread.MAX_PRIORITY (10) and 0 becomes
		// Thread.MIN_PRIORITY (1).
		int priority = YamlHelper.getInt(cfgMap, "priority", Integer.valueOf(9));
		if (priority > Thread.MAX_PRIORITY) {
			priority = Thread.MAX_PRIORITY;
		} else if (priority < Thread.MIN_PRIORITY) {
			priority = Thread.MIN_PRIORITY;
		}
		this.priority = priority;
		// Default 5000 ms, passed together with 0 and 60000 ms as limits.
		svcStartDelay = YamlHelper.getLong(cfgMap, "svcStartDelay",
		                                   Long.valueOf(5 * 1000L), Long.valueOf(0), Long.valueOf(60 * 1000L));

		// Defaults to true only when the OS is Linux.
		useUnsafe       = YamlHelper.getBoolean(cfgMap, "useUnsafe", Util.OS.isLinux());

		wsClientHandler = YamlHelper.getString(cfgMap, "wsClientHandler", "tyrus");

		// The check comes after the values above are read but before any Config static field is
		// written, so a snapshot rejected here leaves those globals untouched.
		if (instanceId < 0) {
			throw new InitializationException(String.format("no %s in config, or invalid value. %d", "instanceId", instanceId));
		}

		// The configured name is passed through LogUtil.getLogLevel and stored as that level's
		// string, so the stored value is the normalized level name.
		String logLevel = YamlHelper.getString(cfgMap, "logLevel");
		logLevel = LogUtil.getLogLevel(logLevel).toString();
		this.logLevel = logLevel;
		// Sizes use 100 with limits 10 and 1024; history uses 30 with limits 1 and 365.
		logMaxFileSize  = YamlHelper.getInt(cfgMap, "logMaxFileSize", Integer.valueOf(100), Integer.valueOf(10), Integer.valueOf(1024));
		logMaxHistory   = YamlHelper.getInt(cfgMap, "logMaxHistory",  Integer.valueOf(30), Integer.valueOf(1),  Integer.valueOf(365));
		// With the defaults the total size is 30 * 100 = 3000, passed with logMaxFileSize as its
		// lower limit and 30 * 1024 = 30720 as its upper limit.
		final int defMaxTotalSize = logMaxHistory * logMaxFileSize;
		logTotalSize    = YamlHelper.getInt(cfgMap, "logTotalSize",   Integer.valueOf(defMaxTotalSize), Integer.valueOf(logMaxFileSize), Integer.valueOf(30 * 1024));

		// These and the asm_* reads below write static fields of Config, and each falls back to
		// that field's current value, so a key missing from a later update map keeps the previous
		// setting.
		Config.useNewInjectorMV = YamlHelper.getBoolean(cfgMap, "useNewInjectorMV", Config.useNewInjectorMV);
		Config.asmDump = YamlHelper.getBoolean(cfgMap, "asm_dump",     Config.asmDump);
		Config.asmDumpBin = YamlHelper.getBoolean(cfgMap, "asm_dump_bin",     Config.asmDumpBin);
		Config.asmDumpClass = YamlHelper.getBoolean(cfgMap, "asm_dump_class",     Config.asmDumpClass);


        packetDump      = YamlHelper.getBoolean(cfgMap, "packet_dump", false);
        heapDumpAuto    = YamlHelper.getBoolean(cfgMap, "heap_dump_auto", false);
        heapDumpThreshold  = YamlHelper.getInt(cfgMap, "heap_dump_threshold", Integer.valueOf(95));
        // The key is in seconds and the field in milliseconds: the default 60 becomes 60000.
        heapDumpMeasurementTime = YamlHelper.getInt(cfgMap, "heap_dump_measurement", Integer.valueOf(60)) * 1000L;
        heapDumpOccurCount = YamlHelper.getInt(cfgMap, "heap_dump_occur_count", Integer.valueOf(60));
        heapDumpMaxFiles = YamlHelper.getInt(cfgMap, "heap_dump_max_files", Integer.valueOf(1));

		Config.asmSkipDebug = YamlHelper.getBoolean(cfgMap, "asm_skip_debug", Config.asmSkipDebug);
		Config.asmSkipFrames = YamlHelper.getBoolean(cfgMap, "asm_skip_frames", Config.asmSkipFrames);
		Config.asmComputeMax = YamlHelper.getBoolean(cfgMap, "asm_compute_max", Config.asmComputeMax);
		Config.asmComputeFrames = YamlHelper.getBoolean(cfgMap, "asm_compute_frames", Config.asmComputeFrames);

		// Skipping and computing frames are forced on together. For example, asm_skip_debug true,
		// asm_compute_frames true and asm_compute_max false give reader options 2 | 4 = 6 and
		// writer flags 0 | 2 = 2.
		if (Config.asmSkipFrames || Config.asmComputeFrames) {
			Config.asmSkipFrames = true;
			Config.asmComputeFrames = true;
		}
		// ASM ClassReader 옵션 (2: SKIP_DEBUG, 4: SKIP_FRAMES)
		Config.asmReaderOptions = (Config.asmSkipDebug ? 2 : 0)
				| (Config.asmSkipFrames ? 4 : 0);
		// ASM ClassWriter 플래그 (1: COMPUTE_MAXS, 2: COMPUTE_FRAMES)
		Config.asmWriterFlags = (Config.asmComputeMax ? 1 : 0)
				| (Config.asmComputeFrames ? 2 : 0);
		Config.asmSkipOldClass = YamlHelper.getBoolean(cfgMap, "asm_skip_old_class", Config.asmSkipOldClass);
		// ----------------------------------------------------------
		// PERFORMANCE
		// ----------------------------------------------------------
		wsBufferSize   = YamlHelper.getInt(cfgMap, "wsBufferSize",
		                                   YamlHelper.getInt(cfgMap, "ws_buffer_size", Integer.valueOf(2 * 1000 * 1000)),
		                                   Integer.valueOf(1024), Integer.valueOf(Integer.MAX_VALUE));
		// The chunk size defaults to the buffer size and also uses it as the upper limit, so a
		// chunk never goes over wsBufferSize. wsBufferSize itself is read first under
		// wsBufferSize, then under ws_buffer_size, then 2000000.
		wsChunkingSize = YamlHelper.getInt(cfgMap, "ws_chunk_size",   Integer.valueOf(wsBufferSize), Integer.valueOf(1024), Integer.valueOf(wsBufferSize));
		wsChunkCount   = YamlHelper.getInt(cfgMap, "ws_chunk_count",  Integer.valueOf(1000), Integer.valueOf(10), Integer.valueOf(Integer.MAX_VALUE));

		maxSendQueueSize = YamlHelper.getInt(cfgMap, "max_send_queue_size", Integer.valueOf(1000));
		maxCachedStringSize = YamlHelper.getInt(cfgMap, "max_cashed_string_size", Integer.valueOf(32672));
		stringCacheCapacity = YamlHelper.getInt(cfgMap, "string_cache_capacity", Integer.valueOf(50000));

		// ----------------------------------------------------------
		// TRANSACTION CONFIGURATION
		// ----------------------------------------------------------
		trProfileMax          = YamlHelper.getInt(cfgMap, "tr_profile_max", Integer.valueOf(100));
		// Read without the collection gate, so these values are set even when agentStatus is not
		// 2.
		trElpsedThreshold = YamlHelper.getLong(cfgMap, "tr_elapsed_threshold",  Long.valueOf(0));
		trElpsedThresholdLevel = YamlHelper.getInt (cfgMap, "tr_elapsed_threshold_level", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(1));
		trProfileElapsedThreshold = YamlHelper.getLong(cfgMap, "tr_profile_elapsed_threshold",  Long.valueOf(10));
		long[] values = null;

		// Needs exactly three strictly increasing numbers; any other count, or an order that is
		// not increasing, falls back to 100, 300 and 800.
		final String[] thresholds = loadListProperty("tr_active_elapsed_threshold", cfgMap);
		if (thresholds != null) {
			if (thresholds.length == 3) {
				values = new long[] {
						Long.parseLong(thresholds[0]),
						Long.parseLong(thresholds[1]),
						Long.parseLong(thresholds[2])
				};

				// Runs with idx 0 and 1, comparing elements 0 and 1, then 1 and 2. For [200, 500,
				// 400] the second comparison fails, so the defaults are used.
				for (int idx = -1 ; ++idx<2;) {
					if (values[idx] < values[idx+1]) {
						continue;
					}
					logger.error("invalid values. [{}] = {} [{}] = {}", idx, values[idx], (idx+1), values[idx+1]);
					values = null;
					break;
				}
			} else {
				logger.error("invalid app name translation rules. count does not match. {}", thresholds.length);
			}
		}

		if (values == null) {
			values = new long[] { 100, 300, 800 };
		}
		activeTrElapsedThreshold1 = values[0];
		activeTrElapsedThreshold2 = values[1];
		activeTrElapsedThreshold3 = values[2];

		// ----------------------------------------------------------
		// TRANSACTION ACTIVE PROFILING(APP)
		// ----------------------------------------------------------

		boolean enabledCollect = false;


		// A missing key gives -1, which takes the default branch and ends up as status 0.
		int spStatus = YamlHelper.getInt(cfgMap, "agentStatus", Integer.valueOf(-1));
		// 0 and 1 are stored as given, only 2 enables collection, and any other value becomes 0
		// with an error log.
		switch (spStatus) {
		case 0:
			// no break... do next case
		case 1:
			status = spStatus;
			break;
		case 2: // 수집 활성화
			enabledCollect = true;
			status = spStatus;
			break;
		default:
			status = 0;
			LogUtil.shouldNotHappenException(logger, null, "Invalid status code. {}: {}. incompatible with manager. requires 20180927 or the latest"
					, new Object[] {"agentStatus", Integer.valueOf(spStatus)});
			break;
		}

		// Stays false unless collection is enabled. When both keys are present, fm_trace takes
		// precedence over trace_e2e, even if its value is false.
		if (enabledCollect) {
			if (cfgMap.containsKey("fm_trace")) {
				fmTrace = YamlHelper.getBoolean(cfgMap, "fm_trace", false);
			} else {
				fmTrace = YamlHelper.getBoolean(cfgMap, "trace_e2e", false);
			}
		} else {
			fmTrace = false;
		}

		// FM TRACE
		if (fmTrace) {
			// fm_show_fmlog is preferred to showE2ELog in the same way; all the FM options below
			// are false whenever fmTrace is false.
			if (cfgMap.containsKey("fm_show_fmlog")) {
				fmShowFmlog = YamlHelper.getBoolean(cfgMap, "fm_show_fmlog", false);
			} else {
				fmShowFmlog = YamlHelper.getBoolean(cfgMap, "showE2ELog", false);
			}

			fmInsertTrInfoHeader = YamlHelper.getBoolean(cfgMap, "fm_insert_tr_info_header", true);
			fmInsertTrInfoElem   = YamlHelper.getBoolean(cfgMap, "fm_insert_tr_info_elem", true);
			fmAutoReportHtml = YamlHelper.getBoolean(cfgMap, "fm_auto_report_html", true);
			fmAutoReportAjax = YamlHelper.getBoolean(cfgMap, "fm_auto_report_ajax", true);
		} else {
			fmShowFmlog          = false;
			fmInsertTrInfoHeader = false;
			fmInsertTrInfoElem   = false;
			fmAutoReportHtml     = false;
			fmAutoReportAjax     = false;
		}

		// ----------------------------------------------------------
		// TRANSACTION TRACE[GENERAL]
		// ----------------------------------------------------------
		traceServlet    = YamlHelper.getBoolean(cfgMap, "trace_servlet",     true) && enabledCollect;
		traceFile       = YamlHelper.getBoolean(cfgMap, "trace_file",        false) && enabledCollect;
		// Socket tracing, like traceCpuLevel below, is not tied to enabledCollect.
		traceSocket     = YamlHelper.getBoolean(cfgMap, "trace_socket",      true);
		traceEjb        = YamlHelper.getBoolean(cfgMap, "trace_ejb",         true) && enabledCollect;
		traceJndi       = YamlHelper.getBoolean(cfgMap, "trace_jndi",        true) && enabledCollect;
		traceHttpConn   = YamlHelper.getBoolean(cfgMap, "trace_http_conn",   true) && enabledCollect;
		traceTp         = YamlHelper.getBoolean(cfgMap, "trace_tp",          true) && enabledCollect;
		traceSap        = YamlHelper.getBoolean(cfgMap, "trace_sap",         true) && enabledCollect;
		traceUserDef    = YamlHelper.getBoolean(cfgMap, "trace_user_define", true) && enabledCollect;
		traceSpring     = YamlHelper.getBoolean(cfgMap, "trace_spring",      true) && enabledCollect;

		traceCpuLevel   = YamlHelper.getInt(cfgMap, "trace_cpu_level",       Integer.valueOf(2));
		traceMethodParams = YamlHelper.getBoolean(cfgMap, "trace_method_param",   false) && enabledCollect;
		traceMethodReturn = YamlHelper.getBoolean(cfgMap, "trace_method_return",  false) && enabledCollect;

		// ----------------------------------------------------------
		// TRANSACTION TRACE[SERVLET PARAM]
		// ----------------------------------------------------------
		boolean _traceSerlvetParams = YamlHelper.getBoolean(cfgMap, "trace_servlet_params", true) && enabledCollect;
		// The three name lists are read only when parameter tracing is requested and collection is
		// on; otherwise all three are null.
		if (_traceSerlvetParams) {
			servletParameterNames = loadListProperty("trace_servlet_param_names", cfgMap);
			uuidServletParamNames = loadListProperty("uuid_servlet_param_names",  cfgMap);
			guidServletParamNames = loadListProperty("guid_servlet_param_names", cfgMap);

			// Tracing is turned off when none of the three lists has an entry, so
			// traceSerlvetParams true means at least one list has entries.
			if ((servletParameterNames == null || servletParameterNames.length == 0)
			        && (uuidServletParamNames == null || uuidServletParamNames.length == 0)
			        && (guidServletParamNames == null || guidServletParamNames.length == 0)) {
				_traceSerlvetParams = false;
			}
		} else {
			servletParameterNames = null;
			uuidServletParamNames = null;
			guidServletParamNames = null;
		}
		traceSerlvetParams = _traceSerlvetParams;

		// ----------------------------------------------------------
		// TRANSACTION TRACE[SESSION DATA]
		// ----------------------------------------------------------
		boolean _traceSessionProps = YamlHelper.getBoolean(cfgMap, "trace_session_props", false) && enabledCollect;
		// Same rule as for servlet parameters, except that each entry is a name pair from
		// loadListArrayProperty and the default is off.
		if (_traceSessionProps) {
			sessionPropNames = loadListArrayProperty("trace_session_prop_names", cfgMap);
			uuidSessionPropNames = loadListArrayProperty("uuid_session_prop_names",  cfgMap);
			guidSessionPropNames = loadListArrayProperty("guid_session_prop_names", cfgMap);

			if ((sessionPropNames == null || sessionPropNames.length == 0)
			        && (uuidSessionPropNames == null || uuidSessionPropNames.length == 0)
			        && (guidSessionPropNames == null || guidSessionPropNames.length == 0)) {
				_traceSessionProps = false;
			}
		} else {
			sessionPropNames = null;
			uuidSessionPropNames = null;
			guidSessionPropNames = null;
		}
		traceSessionProps = _traceSessionProps;

		// ----------------------------------------------------------
		// TRANSACTION Excludes
		// ----------------------------------------------------------
		final ArrayList<PatternRule> excludeList = new ArrayList<PatternRule>();
		final String[] excludes = loadListProperty("trace_exclude_uri", cfgMap);
		if (excludes != null && excludes.length > 0) {
			for (int idx =- 1 ; ++idx < excludes.length; ) {
				excludeList.add(new PatternRule(excludes[idx]));
			}
		}
		// The redirection target is excluded too, so the page that requests are redirected to is
		// itself never traced.
		final String plcRedirectUri = YamlHelper.getString(cfgMap, "plc_redirection_uri");
		if (plcRedirectUri != null) {
			excludeList.add(new PatternRule(plcRedirectUri));
		}

		// An empty result is stored as null rather than as a zero-length array.
		if (excludeList.size() > 0) {
			servletExcludeUri = new PatternRule[excludeList.size()];
			excludeList.toArray(servletExcludeUri);
		} else {
			servletExcludeUri = null;
		}

		@SuppressWarnings("unchecked")
		final
		Object[] list = (Object[])YamlHelper.getList(cfgMap, "app_name_rules");
		if (list != null && list.length > 0) {
			appNameRulePattern = new AppNameRule[list.length];
			for (int idx = -1 ; ++idx<list.length;) {
				try {
					final List<?> appRule = (List<?>)list[idx];
					if (appRule.size() != 3) {
						logger.error("invalid app name translation rules. count does not match(3). {}", appRule);
						continue;
					}
					@SuppressWarnings("unchecked")
					final
					List<String> valueList = (List<String>)appRule.get(2);
					final String[] values1 = new String[valueList.size()];
					valueList.toArray(values1);
					appNameRulePattern[idx] = new AppNameRule((String)appRule.get(0), (String)appRule.get(1), values1);
				} catch(ClassCastException ce) {
					logger.error("invalid app name translation rules. type mismatch. {}", list[idx]);
				} catch(Exception e) {
					logger.error("invalid app name translation rules. {}", list[idx]);
				}
			}
		} else {
			appNameRulePattern = null;
		}

		// ----------------------------------------------------------
		// JDBC TRACE
		// ----------------------------------------------------------
		traceJdbc                = YamlHelper.getBoolean(cfgMap, "trace_jdbc",          true) && enabledCollect;
		// JDBC options form a chain: the sub-flags need traceJdbc, which needs collection, and the
		// three wrapper kinds below also need useJdbcWrapper.
		traceJdbcConn            = YamlHelper.getBoolean(cfgMap, "trace_jdbc_conn",  true) && traceJdbc;
		traceJdbcConnId          = YamlHelper.getBoolean(cfgMap, "trace_jdbc_conn_id",  true) && traceJdbc;
		traceJdbcStmt            = YamlHelper.getBoolean(cfgMap, "trace_jdbc_stmt",     true) && traceJdbc;
		traceJdbcResultSet        = YamlHelper.getBoolean(cfgMap, "trace_jdbc_result",   true) && traceJdbc;
		traceJdbcConnPool        = YamlHelper.getBoolean(cfgMap, "trace_jdbc_conn_pool", true) && traceJdbc;
		sqlFormattingLevel       = YamlHelper.getInt(cfgMap, "jdbc_sql_format",         Integer.valueOf(1));
		traceSqlComments         = YamlHelper.getBoolean(cfgMap, "trace_sql_comments",  false);
		useJdbcWrapper           = YamlHelper.getBoolean(cfgMap, "use_jdbc_wp",         true) && traceJdbc;
		useJdbcDsWrapper         = YamlHelper.getBoolean(cfgMap, "use_jdbc_ds_wp",      true) && useJdbcWrapper;
		useJdbcConnWrapper       = YamlHelper.getBoolean(cfgMap, "use_jdbc_conn_wp",      true) && useJdbcWrapper;
		useJdbcStmtWrapper       = YamlHelper.getBoolean(cfgMap, "use_jdbc_stmt_wp",      true) && useJdbcWrapper;
		// The mode name is compared without regard to case, so "BCI" also selects 1.
		final String wpMode = YamlHelper.getString(cfgMap, "jdbc_wp_mode", "proxy");
		if ("proxy".equalsIgnoreCase(wpMode)) {
			jdbcWrapperMode = 0;
		} else if ("bci".equalsIgnoreCase(wpMode)) {
			jdbcWrapperMode = 1;
		} else {
			jdbcWrapperMode = 0;
		}

		traceException           = YamlHelper.getBoolean(cfgMap, "trace_issue_exception", true) && enabledCollect;
		exceptionIncludeClasses = loadListProperty("trace_issue_exception_include", cfgMap);
		final String[] excludeClasses = loadListProperty("trace_issue_exception_exclude", cfgMap);
		// A configured exclude list replaces the two built-in class names; it is not merged with
		// them.
		if (excludeClasses != null) {
			exceptionExcludeClasses = excludeClasses;
		}
		// The deprecated txonly flag is still read because it sets the default of
		// exceptionTraceLevel.
		exceptionTransactionOnly = YamlHelper.getBoolean(cfgMap, "trace_issue_exception_txonly", true);
		exceptionTraceLevel      = YamlHelper.getInt(cfgMap, "trace_issue_exception_level", Integer.valueOf(exceptionTransactionOnly ? 0 : 1));

		// The four not-closed checks all need collection to be enabled.
		traceConnNotClosed      = YamlHelper.getBoolean(cfgMap, "trace_issue_nclosed_conn",   true) && enabledCollect;
		traceStmtNotClosed      = YamlHelper.getBoolean(cfgMap, "trace_issue_nclosed_stmt",   true) && enabledCollect;
		traceResltSetNotClosed             = YamlHelper.getBoolean(cfgMap, "trace_issue_nclosed_result", false) && enabledCollect;
		traceFileNotClosed      = YamlHelper.getBoolean(cfgMap, "trace_issue_nclosed_file",   true) && enabledCollect;

		fetchCountThreshold     = YamlHelper.getInt(cfgMap, "issue_fetch_count_threshold", Integer.valueOf(10000));
		// Without collection the threshold and expand ratio are 0; otherwise the threshold is read
		// with 0 as default and 1000 and Integer.MAX_VALUE as limits.
		collSizeThreshold       = enabledCollect ?
				YamlHelper.getInt(cfgMap, "issue_collection_threshold",      Integer.valueOf(0), Integer.valueOf(1000), Integer.valueOf(Integer.MAX_VALUE))
				: 0;
		collSizeExpandRatio     = enabledCollect ?
				YamlHelper.getFloat(cfgMap, "issue_collection_expand_ratio",   Float.valueOf(2.0f)) : 0;
		// Default 3600 * 1000 = 3600000.
		collAccThreshold        = YamlHelper.getLong(cfgMap, "issue_collection_access_threshold",   Long.valueOf(3600 * 1000));

		// 예) "issue_tr_elapsed_rules": [["/prefix*", 5000], [..], [..]]
		@SuppressWarnings("unchecked")
		final
		Object[] list1 = (Object[])YamlHelper.getList(cfgMap, "issue_tr_elapsed_rules");
		// Each rule is [pattern, threshold]. The array gets one extra slot, which is filled after
		// the loop with the catch-all rule.
		if (list1 != null && list1.length > 0) {
			trElapsedRulePattern = new IssueRule4SlowRes[list1.length + 1];
			for (int idx = -1 ; ++idx<list1.length;) {
				try {
					final List<?> issueRule = (List<?>)list1[idx];
					if (issueRule.size() != 2) {
						logger.error("invalid isuue rules. count does not match(2). {}", issueRule);
						continue;
					}
					// The threshold must be an Integer value. Any other type raises
					// ClassCastException, which is logged, and the slot stays null.
					trElapsedRulePattern[idx] = new IssueRule4SlowRes((String)issueRule.get(0), (Integer)issueRule.get(1));
				} catch(ClassCastException ce) {
					logger.error("invalid isuue rules. type mismatch. {}. rule: {}", ce.getMessage(), list1[idx]);
				} catch(Exception e) {
					logger.error("invalid isuue rules. {}", list1[idx]);
				}
			}
		} else {
			// With no rules the array holds only the catch-all slot.
			trElapsedRulePattern = new IssueRule4SlowRes[1];
		}

		trElapsedThreshold = YamlHelper.getLong(cfgMap, "issue_tr_elapsed_threshold",      Long.valueOf(5000));
		// The pattern "**" starts and ends with '*' and has length 2, so PatternRule makes it ALL.
		// For rules [["/batch*", 60000]] the array becomes [PREFIX "/batch" 60000, ALL 5000].
		trElapsedRulePattern[trElapsedRulePattern.length - 1] = new IssueRule4SlowRes("**", trElapsedThreshold);

		jdbcElapsedThreshold = YamlHelper.getLong(cfgMap, "issue_jdbc_elapsed_threshold",      Long.valueOf(3000));
		cpuUsedThreshold     = YamlHelper.getInt(cfgMap, "issue_cpu_threshold",           Integer.valueOf(50));
		cpuTimeThreshold     = YamlHelper.getLong(cfgMap, "issue_cpu_time_threshold",      Long.valueOf(10000));
		recursiveCallThreshold   = YamlHelper.getInt(cfgMap, "issue_recursive_threshold",            Integer.valueOf(0));
		plcCountThreshod         = YamlHelper.getInt(cfgMap, "issue_plc_threshold",            Integer.valueOf(0));

		stackDepthLimit     = YamlHelper.getInt(cfgMap, "stack_depth_limit",   Integer.valueOf(500));
		sqlLengthLimit      = YamlHelper.getInt(cfgMap, "sql_length_limit",    Integer.valueOf(0));
		paramLengthLimit    = YamlHelper.getInt(cfgMap, "param_length_limit",  Integer.valueOf(200));
		issueCountLimit     = YamlHelper.getInt(cfgMap, "issue_count_limit", Integer.valueOf(100));

		// All three plc thresholds are 0 without collection; plc_tx_threshold defaults to
		// plc_threshold.
		final int plcThreshold = (enabledCollect ? YamlHelper.getInt(cfgMap, "plc_threshold",      Integer.valueOf(0)) : 0);
		plcTxThreshold         = (enabledCollect ? YamlHelper.getInt(cfgMap, "plc_tx_threshold",   Integer.valueOf(plcThreshold)) : 0);
		plcUserThreshold       = (enabledCollect ? YamlHelper.getInt(cfgMap, "plc_user_threshold", Integer.valueOf(0)) : 0);
		// Read again from the same key as the local plcRedirectUri above, so both exclude lists
		// and this field hold the same value.
		this.plcRedirectUri    = YamlHelper.getString(cfgMap, "plc_redirection_uri");
		plcMsgSource           = YamlHelper.getString(cfgMap, "plc_msg_source");
		// plcMsgSource 파일 읽기
		String fileMsg = null;
		// When the message file exists and can be read as UTF-8, its text is used; a read failure
		// is logged and leaves fileMsg null.
		if (plcMsgSource != null) {
			final File msgSource = new File(plcMsgSource);
			if (msgSource.exists()) {
				try {
					final byte[] bytes = FileUtil.read(msgSource);
					fileMsg = new String(bytes, "utf-8");
				} catch (IOException e) {
					logger.error("Unable to read the file: {} file: {}", e.getMessage(), msgSource.getAbsolutePath());
				}
			}
		}
		// The file text comes first; the inline plc_msg, or the built-in text, is the second
		// argument.
		plcMsg                 = StringUtil.getString(fileMsg, YamlHelper.getString(cfgMap, "plc_msg", "Workload so high. Please, try again later!"));

		// Each time limit uses the previous one as its lower limit: check interval, then waiting
		// timeout, then session timeout, then expiry. With the defaults that is 5, 10, 60 and 300.
		plcWaitingCheckInterval= YamlHelper.getInt(cfgMap, "plc_waiting_check_interval", Integer.valueOf(5),  Integer.valueOf(1),                        Integer.valueOf(Integer.MAX_VALUE));
		plcWaitingTimeOut      = YamlHelper.getInt(cfgMap, "plc_waiting_timeout",        Integer.valueOf(10), Integer.valueOf(plcWaitingCheckInterval), Integer.valueOf(Integer.MAX_VALUE));
		plcSessionTimeOut      = YamlHelper.getInt(cfgMap, "plc_session_timeout",        Integer.valueOf(60), Integer.valueOf(plcWaitingTimeOut),       Integer.valueOf(Integer.MAX_VALUE));
		plcExpireTime          = YamlHelper.getInt(cfgMap, "plc_session_expired",        Integer.valueOf(300), Integer.valueOf(plcSessionTimeOut),       Integer.valueOf(Integer.MAX_VALUE));
		long __plcManagerInterval     = YamlHelper.getLong(cfgMap, "plc_manager_interval",        Long.valueOf(5 * 1000L));
		// For example, a configured 500 becomes 1000, while 5000 is kept.
		if (__plcManagerInterval < 1000L) {
			// 최소값은 1초
			plcManagerInterval  = 1000L;
		} else {
			plcManagerInterval  = __plcManagerInterval;
		}

		plcWaitingMsgSource    = YamlHelper.getString(cfgMap, "plc_waiting_msg_source");
		// plcWaitingMsgSource 파일 읽기
		String fileMsg1 = null;
		// Loaded the same way as plcMsg, from plc_waiting_msg_source with plc_waiting_msg as the
		// fallback.
		if (plcWaitingMsgSource != null) {
			final File msgSource = new File(plcWaitingMsgSource);
			if (msgSource.exists()) {
				try {
					final byte[] bytes = FileUtil.read(msgSource);
					fileMsg1 = new String(bytes, "utf-8");
				} catch (IOException e) {
					logger.error("Unable to read the file: {} file: {}", e.getMessage(), msgSource.getAbsolutePath());
				}
			}
		}
		plcWaitingMsg          = StringUtil.getString(fileMsg1, YamlHelper.getString(cfgMap, "plc_waiting_msg", "Workload so high. Please, try again later!"));

		// Built like servletExcludeUri, from plc_exclude_uri plus the redirection URI, and null
		// when empty.
		final ArrayList<PatternRule> excluedList = new ArrayList<PatternRule>();
		final String[] excludes1 = loadListProperty("plc_exclude_uri", cfgMap);
		if (excludes1 != null && excludes1.length > 0) {
			for (int idx =- 1 ; ++idx < excludes1.length; ) {
				excluedList.add(new PatternRule(excludes1[idx]));
			}
		}
		if (this.plcRedirectUri != null) {
			excluedList.add(new PatternRule(this.plcRedirectUri));
		}

		if (excluedList.size() > 0) {
			plcExcludeUri = new PatternRule[excluedList.size()];
			excluedList.toArray(plcExcludeUri);
		} else {
			plcExcludeUri = null;
		}


		useDns = YamlHelper.getBoolean(cfgMap, "useDns",  false);
		enableCache = YamlHelper.getBoolean(cfgMap, "enableCache",  true);

		// The value is lowercased, so "IP" and "ip" behave the same.
		final String prop = YamlHelper.getString(cfgMap, "clientIdentifier", "complex").toLowerCase();
		byte identifier     = 0;
		boolean useUUID = YamlHelper.getBoolean(cfgMap, "useCookie",  false);
		boolean useIpUUID    = YamlHelper.getBoolean(cfgMap, "useIpUUID",  false);

		// identifier 비트: 1 = uuid, 2 = ip
		// clientIdentifier 가 uuid 이거나 complex 인 경우 uuid 비트를,
		// clientIdentifier 가 ip   이거나 complex 인 경우 ip 비트를 설정함.
		if (useUUID || useIpUUID) {
			// configuration에 useCookie 또는 useIpUUID 지정하면 그 값을 우선함
			if (useUUID)
			{
				identifier |= 1;
			}
			if (useIpUUID)
			{
				identifier |= 2;
			}
		} else {
			// With useCookie and useIpUUID both false, "complex" gives 3, "uuid" gives 1, "ip"
			// gives 2 and any other value gives 0. useCookie true alone gives 1 whatever
			// clientIdentifier says.
			if (prop.equals("uuid") || prop.equals("complex")) {
				identifier |= 1;
			}
			if (prop.equals("ip")   || prop.equals("complex")) {
				identifier |= 2;
			}
		}
		clientIdentifier = identifier;

		// Logs every public static field of Config, including the globals just set, unless its
		// Property annotation has value false.
		final Field[] fields = Config.class.getFields();
		for (final Field field : fields) {
			final int modifiers = field.getModifiers();
			if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
				final Config.Property prop1 = field.getAnnotation(Config.Property.class);
				if (prop1 == null || prop1.value()) {
					try {
						logger.info("[Conf] {} = {}", field.getName(), field.get(null));
					} catch (IllegalArgumentException | IllegalAccessException e) { }
				}
			}
		}

		// Logs every public field of this snapshot with the same annotation filter; access errors
		// are ignored so logging never stops construction.
		final Field[] fields1 = AgentConfig.class.getFields();
		for (final Field field : fields1) {
			if (Modifier.isPublic(field.getModifiers())) {
				final Config.Property prop1 = field.getAnnotation(Config.Property.class);
				if (prop1 == null || prop1.value()) {
					try {
						logger.info("[Conf] {} = {}", field.getName(), field.get(this));
					} catch (IllegalArgumentException | IllegalAccessException e) { }
				}
			}
		}

	}

	/**
	 * These getters read the merged map, so they return values from system property overrides too,
	 * as converted in initialize.
	 */
	public Boolean getBoolean(String key, Boolean defValue) {
		return YamlHelper.getBoolean(cfgMap, key, defValue);
	}

	public String getString(String key, String defValue) {
		return YamlHelper.getString(cfgMap, key, defValue);
	}

	public Integer getInt(String key, Integer defValue) {
		return YamlHelper.getInt(cfgMap, key, defValue);
	}

	public Long getLong(String key, Long defValue) {
		return YamlHelper.getLong(cfgMap, key, defValue);
	}

	public Float getFloat(String key, Float defValue) {
		return YamlHelper.getFloat(cfgMap, key, defValue);
	}

	/**
	 * get list type properties
	 *
	 * @param key
	 * @return
	 */
	public String[] getList(String key) {
		// Returns trimmed strings, or null when the key is missing or the list is empty.
		return loadListProperty(key, cfgMap);
	}

	/**
	 * Get configuation keys for given prefix.
	 *
	 * @param prefix
	 * @return
	 */
	public Map<String, Object> getProperties(String prefix) {
		// Returns a new map holding every entry whose key starts with the prefix; a null prefix or
		// any exception during the scan returns null.
		if (prefix == null) {
			return null;
		}
		final Map<String, Object> rtnMap = new HashMap<String, Object>();
		try {
			final Iterator<Map.Entry<String, Object>> itor = cfgMap.entrySet().iterator();
			while (itor.hasNext()) {
				final Map.Entry<String, Object> prop = itor.next();
				if (prop.getKey().startsWith(prefix)) {
					rtnMap.put(prop.getKey(), prop.getValue());
				}
			}
			return rtnMap;
		} catch (Exception e) {
			logger.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Starts from the current snapshot's map, so getConfig() must already return a snapshot when
	 * this is called.
	 */
	public static boolean update(final Map<String, Object> updateConfigMap) {
		if (updateConfigMap == null) {
			instance.logger.error("failure configuring agent updates. is null.");
			return false;
		}

		final Map<String, Object> newConfigMap = new HashMap<String, Object>();
		newConfigMap.putAll(instance.cfgMap);
		// The update entries are put last, so they replace existing keys; keys not in the update
		// keep their current values.
		newConfigMap.putAll(updateConfigMap);

		// Reruns the whole initialize path, so system properties are merged again and callbacks
		// fire; the result is false if construction fails, and the old snapshot stays.
		return initialize(instance.logger, newConfigMap);
	}

	/**
	 * Turns a YAML list into trimmed strings. For example [" a ", 5, null] becomes ["a", "5",
	 * null], since null elements are kept. A missing or empty list returns null, and the result is
	 * logged either way.
	 */
	private String[] loadListProperty(String name, Map<String, Object> map) {
		ArrayList<String> valueList = null;
		@SuppressWarnings("unchecked")
		final
		Object[] list = (Object[])YamlHelper.getList(map, name);
		if (list != null && list.length > 0) {
			valueList = new ArrayList<String>();
			for (int idx = -1 ; ++idx<list.length;) {
				if (list[idx] == null) {
					valueList.add(null);
				} else {
					valueList.add(String.valueOf(list[idx]).trim());
				}
			}
		}
		logger.info("[Conf][Load] {} = {}", name, String.valueOf(valueList));
		return (valueList != null && valueList.size() > 0) ? valueList.toArray(new String[valueList.size()]) : null;
	}

	/**
	 * Turns a list into [name, value] pairs. Array entries use their first two elements, and other
	 * entries become [text, null]. For example ["user", ["id", "x", "y"]] becomes [["user", null],
	 * ["id", "x"]].
	 */
	private String[][] loadListArrayProperty(String name, Map<String, Object> map) {
		ArrayList<String[]> valueList = null;
		@SuppressWarnings("unchecked")
		final
		Object[] list = (Object[])YamlHelper.getList(map, name);
		if (list != null && list.length > 0) {
			valueList = new ArrayList<String[]>();
			for (int idx = -1 ; ++idx<list.length;) {
				// Unlike loadListProperty, null elements are skipped here.
				if (list[idx] == null) {
					continue;
				}
				if (list[idx].getClass().isArray()) {
					final Object[] arrayValue = (Object[])list[idx];
					// An empty array, or one whose first element is null, gives no pair.
					if (arrayValue == null || arrayValue.length <= 0 || arrayValue[0] == null) {
						continue;
					}
					final String[] keyValue = new String[2];
					keyValue[0] = String.valueOf(arrayValue[0]).trim();
					// A one-element array leaves the second slot null, and elements after the
					// second are ignored.
					if (arrayValue.length >= 2) {
						keyValue[1] = String.valueOf(arrayValue[1]).trim();
					}
					valueList.add(keyValue);
				} else {
					valueList.add(new String[] {String.valueOf(list[idx]).trim(), null});
				}
			}
		}
		logger.info("[Conf][Load] {} = {}", name, String.valueOf(valueList));
		// Returns null when no pair was produced.
		return (valueList != null && valueList.size() > 0) ? valueList.toArray(new String[valueList.size()][2]) : null;
	}

	/**
	 * Matches a string against a pattern that may have '*' at the start or end, or both. The
	 * pattern kind is chosen once in the constructor, and isMatched only compares strings.
	 */
	public static class PatternRule {
		public static enum ComparType {
			ALL, EQUALS, PREFIX, SUFFIX, CONTAINS, ISNULL;
		}

		private final ComparType comparType;
		private final String comparStr;

		/**
		 * A null pattern gives ISNULL, which matches only a null input.
		 */
		public PatternRule(String pattern) {
			if (pattern == null) {
				comparType = ComparType.ISNULL;
				comparStr = null;
				return;
			}
			byte type = 0;

			// Bit 1 marks a trailing '*' and bit 2 a leading '*'.
			if (pattern.endsWith("*")) {
				type = (byte)(type | 1);
			}
			if (pattern.startsWith("*")) {
				type = (byte)(type | 2);
			}
			// "*admin*" is longer than 2, so it becomes CONTAINS "admin". "*" and "**" give ALL.
			if (type == 3) {
				if (pattern.length() > 2) {
					comparType = ComparType.CONTAINS;
				} else {
					comparType = ComparType.ALL;
				}
			} else if (type == 1) {
				comparType = ComparType.PREFIX;
			} else if (type == 2) {
				comparType = ComparType.SUFFIX;
			} else {
				// Patterns without a '*' at either end compare for equality, for example "/login".
				comparType = ComparType.EQUALS;
			}
			// Every '*' is removed, including inner ones, so "a*b" becomes EQUALS "ab".
			comparStr = pattern.replace("*", "");
		}

		/**
		 * For EQUALS, PREFIX, SUFFIX and CONTAINS the input is dereferenced, so it must not be
		 * null; ALL and ISNULL accept null.
		 */
		public boolean isMatched(String src) {
			switch (comparType) {
			case ALL:
				return true;
			case EQUALS:
				return src.equals(comparStr);
			case PREFIX:
				return src.startsWith(comparStr);
			case SUFFIX:
				return src.endsWith(comparStr);
			case CONTAINS:
				return src.contains(comparStr);
			case ISNULL:
				return (src == null);

			default:
				return false;
			}
		}

		@Override
		public String toString() {
			// Shows the kind and the stripped string, for example PREFIX:[/api/].
			return comparType + ":[" + comparStr + "]";
		}
	}

	/**
	 * A pattern plus a name format in which each '$' is replaced by the next value, with
	 * valueConsts naming where each value comes from.
	 */
	public static class AppNameRule extends PatternRule {
		public static enum ValueEnv {
			DEFAULT, PARAMS, RETURN, URI;
		}
		public static final String CONST_DEFAULT = "DEFAULT";
		public static final String CONST_PARAMS = "PARAMS";
		public static final String CONST_RETURN = "RETURN";
		public static final String CONST_URI = "URI";
		private final String appNameFormat;

		private final ValueEnv[] valueConsts;

		public AppNameRule(String pattern, String format, ValueEnv[] consts) {
			super(pattern);
			this.appNameFormat = format;
			this.valueConsts = consts;
		}

		/**
		 * Value names are matched without regard to case, for example ["params", "uri"] gives
		 * [PARAMS, URI]. An unknown name leaves a null in that position.
		 */
		public AppNameRule(String pattern, String format, String[] consts) {
			super(pattern);
			this.appNameFormat = format;
			this.valueConsts = new ValueEnv[consts.length];

			for (int idx = 0; idx<consts.length; idx++) {
				// The uppercase name is written back into the caller's array.
				consts[idx] = consts[idx].toUpperCase();
				if (CONST_DEFAULT.equals(consts[idx])) {
					this.valueConsts[idx] = ValueEnv.DEFAULT;
				} else if (CONST_PARAMS.equals(consts[idx])) {
					this.valueConsts[idx] = ValueEnv.PARAMS;
				} else if (CONST_URI.equals(consts[idx])) {
					this.valueConsts[idx] = ValueEnv.URI;
				} else if (CONST_RETURN.equals(consts[idx])) {
					this.valueConsts[idx] = ValueEnv.RETURN;
				}
			}
		}

		public ValueEnv[] getValueConsts() {
			return valueConsts;
		}

		/**
		 * Each '$' takes the next value, turned into text by StringUtil.getString with an empty
		 * default. Format "app-$-$" with values {"x", 7} gives "app-x-7".
		 */
		public String getFormattedAppName(Object[] values) {
			final StringBuilder appName = new StringBuilder();
			int v = -1;
			for (int i = -1, l = appNameFormat.length(); ++i < l;) {
				final char c = appNameFormat.charAt(i);
				if (c == '$') {
					v++;
					// When there are fewer values than '$' marks, the rest of the format is
					// dropped: "a$b$c" with {"1"} gives "a1b".
					if (v >= values.length) {
						break;
					}
					appName.append(StringUtil.getString(values[v], ""));
				} else {
					appName.append(c);
				}
			}
			// The result is trimmed, so padding at either end of the format or the values is
			// removed.
			return appName.toString().trim();
		}

		@Override
		public String toString() {
			// Adds the format and the value kinds to the pattern text, for example
			// PREFIX:[/order/]:[order-$]:[PARAMS].
			final StringBuilder str = new StringBuilder(super.toString());
			str.append(":[").append(this.appNameFormat).append("]:[");
			if (valueConsts != null && valueConsts.length > 0) {
				for (int idx = -1 ; ++idx < valueConsts.length;) {
					str.append((idx > 0 ? ", " : "")).append(this.valueConsts[idx]);
				}
			}
			return str.append("]").toString();
		}
	}

	/**
	 * A URI pattern with its own slow-response threshold, built from issue_tr_elapsed_rules and
	 * the catch-all rule in the constructor.
	 */
	public static class IssueRule4SlowRes extends PatternRule {
		private final long resThreshold;

		public IssueRule4SlowRes(String pattern, long threshold) {
			super(pattern);
			this.resThreshold = threshold;
		}

		/**
		 * The threshold as given in the rule, for example 60000 for ["/batch*", 60000].
		 */
		public long getThreshold() {
			return resThreshold;
		}
	}
}
