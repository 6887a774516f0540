/*
 * Builds one MBean server per app-server MBeanServerBuilder, each with two HikariCP pools over
 * in-memory H2 databases deployed as firstDS and secondDS. The matching JDBCConnPoolHandler then
 * reads the pools back as "active/idle/configured" strings. borrowAndReturn checks those counts
 * while one secondDS connection is held and again after it is closed. Every pool created is kept
 * in a static list and closed once after the class.
 */
package com.zentenia.bpmagent.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;

import org.junit.AfterClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import ch.qos.logback.classic.Logger;
import standin.StandInMBeanServer;

/**
 * The app-server pool handlers on the stand-in MBean servers of stubs/appservers, each showing two
 * real HikariCP pools: every pool once, its active count following a borrow and its return.
 */
public class AppServerPoolTest {
	/**
	 * Static so that pools made in any test outlive server() and are all closed by close().
	 */
	private static final java.util.List<HikariDataSource> pools = new java.util.ArrayList<HikariDataSource>();

	@AfterClass
	public static void close() {
		for (HikariDataSource ds : pools)
			ds.close();
	}

	private static StandInMBeanServer server(MBeanServerBuilder builder) throws Exception {
		// The cast holds only if the builder returns that server type; otherwise this throws
		// ClassCastException.
		StandInMBeanServer server = (StandInMBeanServer) builder.newMBeanServer(null, null, new MBeanServerDelegate());
		for (String name : new String[] { "firstDS", "secondDS" }) {
			HikariConfig config = new HikariConfig();
			config.setJdbcUrl("jdbc:h2:mem:" + name);
			// This 4 is the configured figure that every expected value string ends with.
			config.setMaximumPoolSize(4);
			HikariDataSource ds = new HikariDataSource(config);
			pools.add(ds);
			server.deploy(name, ds);
		}
		return server;
	}

	/** Pool name to "active/idle/configured". */
	private static Map<String, String> values(JDBCConnPoolHandler handler) throws Exception {
		Map<String, String> values = new TreeMap<String, String>();
		for (JDBCConnPoolHandler.ConnPoolInfo info : handler.getConnPoolInfos())
			assertTrue(values.put(info.getName(), info.getNumActive() + "/" + info.getNumIdle() + "/" + info.getConfigured()) == null);
		return values;
	}

	/** Borrows one connection of the last pool made; the handler sees it, then its return. */
	private static void borrowAndReturn(JDBCConnPoolHandler handler, String prefix) throws Exception {
		// server() adds firstDS and then secondDS, so the last entry is the secondDS of the server
		// just built.
		HikariDataSource second = pools.get(pools.size() - 1);
		// Idle is read before borrowing. For example, with idle 3, holding a connection shows
		// "1/2/4" and returning it shows "0/3/4".
		int idle = second.getHikariPoolMXBean().getIdleConnections();
		try (Connection c = second.getConnection()) {
			// Two entries means both pools of this server are listed; the message names the key
			// looked up next.
			assertEquals(prefix + "secondDS", 2, values(handler).size());
			assertEquals("1/" + (idle - 1) + "/4", values(handler).get(prefix + "secondDS"));
		}
		assertEquals("0/" + idle + "/4", values(handler).get(prefix + "secondDS"));
		assertTrue(values(handler).containsKey(prefix + "firstDS"));
	}

	@Test
	public void webLogicFoundThroughTheMBeanServerHook() throws Exception {
		MBeanServer server = server(new weblogic.management.jmx.mbeanserver.WLSMBeanServerBuilder());
		// WebLogic's handler is not constructed here: it comes from the server that JMXInfoHandler
		// is given, and the first handler it holds must be a WebLogicPoolHandler.
		JMXInfoHandler.addServer(server, (Logger) LoggerFactory.getLogger("bpm"));
		JDBCConnPoolHandler handler = JMXInfoHandler.getJDBCConnPoolHandler()[0];
		assertTrue(handler instanceof WebLogicPoolHandler);
		borrowAndReturn(handler, "[WLS] ");
	}

	@Test
	public void jeusReadsEveryJdbcResource() throws Exception {
		borrowAndReturn(new JeusPoolHandler(server(new jeus.management.JeusMBeanServerBuilder())), "[JEUS] ");
	}

	@Test
	public void resinReadsPoolsOfAnyName() throws Exception {
		borrowAndReturn(new ResinPoolHandler(server(new com.caucho.jmx.MBeanServerBuilderImpl())), "[RSN] ");
	}
}
