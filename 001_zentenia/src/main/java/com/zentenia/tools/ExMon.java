/*
 * Sends one notification to a manager endpoint over HTTP, chosen by the first argument. main first
 * runs initConfig, which sets up the static logback logger and merges system properties, two YAML
 * files and the host's MAC addresses into one map; only then are the arguments checked. The
 * constructor normalises managerEndpoint from that map. oom posts a serialized GPB.OOMReport to
 * <endpoint>/oom, shutdown sends GET <endpoint>/sd?instanceId=<id>, and send posts raw text. The
 * constructor and every request use the static logger, so initConfig must run before any of them.
 */
package com.zentenia.tools;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.HttpUtil;
import com.zentenia.bpmcommon.NetworkInterfaceUtil;
import com.zentenia.bpmcommon.Util;
import com.zentenia.bpmcommon.util.FileUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.suji.Config;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.YamlHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ExMon {

	/**
	 * Set as a side effect of initLogger inside initConfig, and null until then.
	 */
	private static Logger logger = null;

	String managerEndpoint;
	Map<String,Object> config;

	public static void main(String[] args){
		Map<String, Object> config;

		try{
			// Config and logging are set up before the arguments are checked, so even a usage
			// error opens the log and reads the YAML files. An IOException, for example from
			// resolving the current directory, ends the run.
			config = initConfig(args);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		ExMon mon = new ExMon(logger, config);

		if (args == null || args.length < 1) {
			System.out.println("Unknown command");
			pringUse();
			return;
		}

		if (args[0].equals("oom")) {
			mon.oom();
		} else if (args[0].equals("shutdown")) {
			mon.sendSigShutdown();
		} else if (args[0].equals("send")) {
			// With three arguments the second is the context and the third the body. With two, the
			// context is empty and the post goes to "<endpoint>/". The body bytes use the platform
			// default charset.
			if (args.length == 3){
				mon.sendPost(args[1], args[2].getBytes());
			} else if (args.length == 2){
				mon.sendPost("", args[1].getBytes());
			} else {
				System.out.println("Invalid arguments");
			}

		} else {
			System.out.println("Unknown command. " + args[0] + "\n");
			pringUse();
		}
	}


	public ExMon(Logger logger, Map<String,Object> conf){
		this.config = conf;
		this.managerEndpoint = YamlHelper.getString(conf, "managerEndpoint");
		if ( !this.managerEndpoint.startsWith("http") ) {
			this.managerEndpoint = "http://" + this.managerEndpoint;
		}


		URL mUrl = HttpUtil.getURL(logger, this.managerEndpoint);
		// An unparsable endpoint is only logged, and the object is still built with it.
		if ( mUrl == null ){
			LogUtil.logError(logger, null, "Invalid endpoint. {}", managerEndpoint);
			return;
		}
	}

	public void sendGet(String ctx, String param) {
		String initUrl = String.format("%s/%s?%s", this.managerEndpoint, ctx, param);

		HttpUtil.Response res = HttpUtil.doGet(logger, initUrl);
		if ( res != null ) {
			LogUtil.logInfo(logger, null, "Response. code: {} msg: {}", res.code, res.content);
		}
	}

	public void sendPost(String ctx, byte[] data){
		String initUrl = String.format("%s/%s", this.managerEndpoint, ctx);

		HttpUtil.Response res = HttpUtil.doPost(logger, initUrl, data);

		if ( res != null ) {
			LogUtil.logInfo(logger, null, "Response. code: {} msg: {}", res.code, res.content);
		}
	}

	private void oom(){
		// hostNum comes from the YAML files, but allMacAddresses is always the set built by
		// initConfig, because it is put into the map after the YAML contents.
		Integer hostNum = (Integer) config.get("hostNum");
		Object allMacAddress = config.get("allMacAddresses");

		LogUtil.logInfo(logger, null, "OOM notification to APM Manager. {}", allMacAddress);

		if (!(allMacAddress instanceof Iterable)){
			LogUtil.logError(logger, null, "Unknown mac address {}", StringUtil.getString(allMacAddress));
			return;
		}

		if ( hostNum == null ) {
			LogUtil.logError(logger, null, "Host number not found", new Object[0]);
			return;
		}

		// The issue is stamped with the current time and with OutOfMemoryError's class name.
		GPB.Issue.Builder issue = GPB.Issue.newBuilder()
				.setType(GPB.IssueType.oom)
				.setOccurredAt(System.currentTimeMillis())
				.setClassName(OutOfMemoryError.class.getName())
				.setMsg("Out Of Memory");

		GPB.OOMReport.Builder oom = GPB.OOMReport.newBuilder()
				.addAllAllMacAddress((Iterable<String>)allMacAddress)
				.setHostNum(hostNum)
				.setIssue(issue);

		sendPost("oom", oom.build().toByteArray());
	}

	private void sendSigShutdown(){
		// instanceId must be an Integer in the merged YAML, and it becomes the query parameter of
		// the sd request.
		Integer instId = (Integer)config.get("instanceId");

		LogUtil.logInfo(logger, null, "Shutdown notification to APM Manager. {}", instId);

		if ( instId == null ) {
			LogUtil.logError(logger, null, "Instance id not found", new Object[0]);
			return;
		}

		String instParam = "instanceId=" + instId.toString();
		sendGet("sd", instParam);
	}

	private  static Map<String,Object> initConfig(String[] args) throws IOException {
		Map<String,Object> cfg = new HashMap<>();

		String crntDir = (new File(".")).getCanonicalPath();

		// agentDir defaults to the canonical current directory, logDir to agentDir and repoDir to
		// <agentDir>/local, all made absolute.
		Config.agentDir = (new File(Util.JVM.getProperty("agentDir", crntDir))).getAbsolutePath();
		Config.logDir = (new File(Util.JVM.getProperty("logDir", Config.agentDir))).getAbsolutePath();
		Config.repoDir = (new File(Util.JVM.getProperty("repoDir", Config.agentDir.concat("/local")))).getAbsolutePath();

		String logLevel = LogUtil.getLogLevel(Util.JVM.getProperty("logLevel", Level.INFO.toString())).toString();
		cfg.put("logLevel", logLevel);

		int logMaxFileSize = Util.JVM.getProperty("logMaxFileSize", 100);
		int logMaxHistory = Util.JVM.getProperty("logMaxHistory", 30);
		// With no properties set, the total defaults to 30 * 100 = 3000. initLogger raises
		// anything below 500 to 500.
		int logTotalSize = Util.JVM.getProperty("logTotalSize", logMaxHistory * logMaxFileSize);

		cfg.put("logTotalSize", logTotalSize);

		// The logger must exist before the YAML files are read, because the parser and the
		// missing-file errors both log through it.
		Logger logger =  initLogger(logLevel, logMaxFileSize, logTotalSize, logMaxHistory);

		String confPath = (new File(Util.JVM.getProperty("config", Config.agentDir.concat("/config.yaml")))).getAbsolutePath();

		File confFile = new File(confPath);
		if ( confFile.exists() ) {
			Map<String, Object> m = YamlHelper.getYaml(logger, new String (FileUtil.read(confFile)));
			cfg.putAll(m);
		} else {
			LogUtil.logError(logger, null, "File not found {}", confFile.getAbsolutePath());
		}

		// last.config.yaml is merged after config.yaml, so its keys overwrite equal keys. A
		// missing file is only logged.
		File liastConfiFile = new File(Config.repoDir.concat("/conf/last.config.yaml"));
		if ( liastConfiFile.exists() ) {
			Map<String, Object> m = YamlHelper.getYaml(logger, new String (FileUtil.read(liastConfiFile)));
			cfg.putAll(m);
		} else {
			LogUtil.logError(logger, null, "File not found {}", liastConfiFile.getAbsolutePath());
		}

		// The TreeSet sorts the addresses and drops duplicates shared by the local interfaces and
		// the -DallMacAddresses list.
		TreeSet<String> allMacAddress = new TreeSet<>();
		String[] macAddress = NetworkInterfaceUtil.getAllMacAddresses(logger);
		for ( String mac: macAddress) {
			allMacAddress.add(mac);
		}

		String addMacs = Util.JVM.getProperty("allMacAddresses");
		if ( addMacs != null ) {
			// Tokens split on commas and whitespace, so "a, b" yields "a" and "b".
			StringTokenizer token = new StringTokenizer(addMacs, ", \t\n\r\f");
			while( token.hasMoreTokens() ) {
				allMacAddress.add(token.nextToken());
			}
		}
		cfg.put("allMacAddresses", allMacAddress);

		int idx = -1;

		while ( (++idx) < args.length) {
			if (args[idx] == null) continue;

		}

		return cfg;
	}

	private static Logger initLogger(String level, int logMaxFileSize, int logTotalSize, int logMaxHistory){
		Level logLevel = LogUtil.getLogLevel(level);

		if ( logTotalSize < 500 ) {
			logTotalSize = 500;
		}
		// Also stores the logger in the static field that the constructor and request methods rely
		// on.
		logger = LogUtil.setUpLogger("exmon", logLevel, logMaxFileSize, logTotalSize, logMaxHistory, true);

		return logger;
	}

	private static void pringUse() {
		System.out.println("java <jvmoption> com.zentenia.tools.ExMon <command>");
		System.out.println("");
		System.out.println("option  : -DagentDir=<path>");
		System.out.println("option  : -DrepoDir=<path>");
		System.out.println("          -DlogDir=<path>");
		System.out.println("          -DallMacAddresses=<mac, ...>");
		System.out.println("");
		System.out.println("command : oom");
		System.out.println("          shutdown");
		System.out.println("          send <context> <message>");
	}
}
