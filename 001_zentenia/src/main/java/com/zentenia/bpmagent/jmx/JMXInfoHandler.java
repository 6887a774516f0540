/*
 * Keeps the list of MBean servers the agent has seen. From the first server whose implementation
 * class it recognizes, it picks one application-server pool handler. getJDBCConnPoolHandler
 * returns that handler followed by the library handler, or only the library handler while none is
 * picked.
 */
package com.zentenia.bpmagent.jmx;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.suji.SujiUtil;

import java.util.List;

import javax.management.MBeanServer;

public class JMXInfoHandler {
	private static List<MBeanServer> servers = new ArrayList<MBeanServer>();
	private static JDBCConnPoolHandler wasJdbcConnHandler = null;
	private static JDBCConnPoolHandler[] jdbcConnHandlers = { GeneralConnPoolHandler.getHandler() };
	
	public static List<MBeanServer> getAllServer() { return servers; }
	
	public static void addServer(MBeanServer server, Logger logger) {
		JDBCConnPoolHandler handler = null;
		synchronized (servers) { servers.add(server); }
		// Once a vendor handler is set, later servers are only recorded. Prefixes mapped to null,
		// and unknown classes, leave the choice open for the next server added.
		if (wasJdbcConnHandler == null) {
			String svClsNm = server.getClass().getName();
			if (svClsNm.startsWith("weblogic.management")) {
				handler = new WebLogicPoolHandler();
			} else if (svClsNm.startsWith("jeus.management")) {
				handler = new JeusPoolHandler(server);
			} else if (svClsNm.startsWith("com.ibm.ws.management")) {
				handler = null;
			} else if (svClsNm.startsWith("org.jboss")) {
				handler = null;
			} else if (svClsNm.startsWith("com.caucho.jmx")) {
				handler = new ResinPoolHandler(server);
			} else if (svClsNm.startsWith("com.sun.jmx")) {
				// The JDK's own server counts as Tomcat only when a catalina.base or catalina.home
				// property is set.
				if (System.getProperty("catalina.base") != null ||
					System.getProperty("catalina.home") != null) { handler = new TomcatPoolHandler(server); }
			} else { logger.debug("[JMX] Unknown JMX server {}", SujiUtil.objShortInfo(server)); }
			if (handler != null) {
				wasJdbcConnHandler = handler;
				// The array is replaced rather than changed, so a reader holding the old array
				// keeps a consistent set.
				jdbcConnHandlers = new JDBCConnPoolHandler[] { handler, GeneralConnPoolHandler.getHandler() };
				logger.debug("[JMX] JMX handler initialized. handler: {} server: {}", SujiUtil.objShortInfo(handler), SujiUtil.objShortInfo(server));
			}
		}
	}

	public static JDBCConnPoolHandler[] getJDBCConnPoolHandler()     { return jdbcConnHandlers; }
	public static PlatformJMXInfoHandler getPlatformHandler() { return PlatformJMXInfoHandler.getHandler(); }

	protected JMXInfoHandler() {}
}
