package com.zentenia.bpmagent.jmx;

import com.zentenia.java.util.HashMap;
import com.zentenia.suji.clazz.ClassInfoHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class HikariCPHandler implements JDBCConnPoolHandler {
	private static final String TYPE = "HIKARI";
	/**
	 * handler is null until ClassInfoHandler knows HikariConfig or HikariDataSource, so callers
	 * must null-check getHandler(). It is looked for again on each call until found, since the
	 * application may load HikariCP after the agent's first use of this handler.
	 */
	private static HikariCPHandler handler;

	public static synchronized HikariCPHandler getHandler() {
		if (handler == null) {
			ClassInfoHandler classHandler = ClassInfoHandler.getHandler();
			if (classHandler.getClassInfo("com.zaxxer.hikari.HikariConfig") != null
					|| classHandler.getClassInfo("com.zaxxer.hikari.HikariDataSource") != null) { handler = new HikariCPHandler(); }
		}
		return handler;
	}

	private static final String[] POOL_ATTRS = { "ActiveConnections", "IdleConnections" };
	private static final String MAX_POOL_ATTRS = "MaximumPoolSize";
	// Taken at the first query, not here: this handler can be made inside the hook on the
	// platform server's own creation, where asking for that server would make a second one.
	private MBeanServer server;
	private final HashMap<String, ConnPoolInfo> infoListMap = new HashMap<String, ConnPoolInfo>();

	private HikariCPHandler() {}

	@Override
	public ConnPoolInfo[] getConnPoolInfos() {
		ObjectName poolQuery;
		Set<ObjectName> poolNames;
		if (server == null) { server = PlatformJMXInfoHandler.getPlatformMBeanServer(); }
		try {
			// Matches every Hikari pool MBean. The pool name is the text inside the parentheses.
			poolQuery = new ObjectName("com.zaxxer.hikari:type=Pool (*)");
			poolNames = server.queryNames(poolQuery, null);
		} catch (MalformedObjectNameException e) { return null; }
		if (poolNames == null || poolNames.size() == 0) { return null; }

		// Sized for all pools and trimmed later if any are skipped.
		ConnPoolInfo[] poolInfos = new ConnPoolInfo[poolNames.size()];
		int poolCount = 0;
		Iterator<ObjectName> iter = poolNames.iterator();
		ConnPoolInfo poolInfo;
		ObjectName poolName;
		String name, poolDesc;
		Matcher nmMatcher;
		Integer actCnt, idleCnt, comfigCount;
		Map<String, Object> attrMap;
		while (iter.hasNext()) {
			poolName = iter.next();
			poolDesc = poolName.toString();
			// Greedy match from the first "(" to the last ")". For example,
			// "com.zaxxer.hikari:type=Pool (main)" gives "main". With no parentheses the whole
			// name is used.
			nmMatcher = Pattern.compile("\\((.+)\\)").matcher(poolDesc);
			name = null;
			if (nmMatcher.find()) { name = nmMatcher.group(1); } else { name = poolDesc; }
			attrMap = MBeanUtil.getAttributes(server, poolName, POOL_ATTRS);
			actCnt = (Integer) attrMap.get(POOL_ATTRS[0]);
			// A pool with no readable or a negative active count is dropped and leaves its slot
			// empty.
			if (actCnt == null || actCnt < 0) { continue; }
			idleCnt = (Integer) attrMap.get(POOL_ATTRS[1]);
			// A missing or negative idle count is reported as 0.
			if (idleCnt == null || idleCnt < 0) { idleCnt = 0; }
			ObjectName configQuery;
			try {
				// The config MBean carries the same pool name. If it can't be read, configured
				// falls back to active plus idle, so 3 active and 2 idle gives 5.
				configQuery = new ObjectName("com.zaxxer.hikari:type=PoolConfig (" + name + ")");
				comfigCount = MBeanUtil.getAttribute(server, configQuery, MAX_POOL_ATTRS, Integer.class);
			} catch (MalformedObjectNameException mone) {
				comfigCount = actCnt + idleCnt;
			} catch (Exception e) { comfigCount = actCnt + idleCnt; }
			// One ConnPoolInfo per pool name across calls, as the other handlers keep them: the
			// collector reads a known pool's values from the object it was first given.
			poolInfo = infoListMap.get(name);
			if (poolInfo == null) {
				poolInfo = new ConnPoolInfo();
				infoListMap.put(name, poolInfo);
			}
			poolInfo.setType(TYPE);
			poolInfo.setName("[" + TYPE + "] " + name);
			poolInfo.setActive(actCnt);
			poolInfo.setIdle(idleCnt);
			poolInfo.setConfigured(comfigCount);
			poolInfo.setDesc(poolDesc);
			poolInfos[poolCount++] = poolInfo;
		}
		// drop the slots of skipped pools
		if (poolCount < poolInfos.length) { poolInfos = Arrays.copyOf(poolInfos, poolCount); }
		return poolInfos;
	}

	@Override
	public void setServer(MBeanServer server) {
		this.server = server;
	}
}
