/*
 * Reads JDBC data source pool statistics from a WebLogic server over JMX and returns them as
 * ConnPoolInfo records. The first call to getConnPoolInfos scans the MBeanServers from
 * JMXInfoHandler for one that exposes the runtime service. It caches that server and its JDBC
 * service runtime name in fields, so later calls skip the search. Each call walks the data source
 * runtime MBeans, reads current capacity and active count, and follows the JDBCSystemResource
 * configuration chain to the maximum capacity. Records live across calls in one map, while a
 * second map collects only the current call's results and is emptied afterward.
 */
package com.zentenia.bpmagent.jmx;

import com.zentenia.bpmcommon.exception.ServiceException;
import com.zentenia.java.util.HashMap;

import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class WebLogicPoolHandler implements JDBCConnPoolHandler {
	
	private final String WLS_JDBC_DS_RUNTIME = "JDBCDataSourceRuntimeMBeans";
	private final String WLS_NAME_ATTR = "Name";
	private final String WLS_CURR_CAPACITY = "CurrCapacity";
	private final String WLS_ACT_CONN_CRNT_CNT = "ActiveConnectionsCurrentCount";
	private final String WLS_JDBC_RES = "JDBCResource";
	private final String WLS_JDBCC_CONN_POOL_PARAM = "JDBCConnectionPoolParams";
	private final String WLS_MAX_CAPACITY_ATTR = "MaxCapacity";

	/**
	 * Keeps one ConnPoolInfo per data source name across calls, so each poll updates the same
	 * object in place.
	 */
	private final HashMap<String, ConnPoolInfo> infoListMap = new HashMap<>();
	/**
	 * Holds only the pools gathered during the current call; it skips repeated names within one
	 * scan and is cleared in the finally block.
	 */
	private final HashMap<String, ConnPoolInfo> infoList = new HashMap<>();

	private ObjectName jdbcsrt;
	private MBeanServer server;

	@Override
	public ConnPoolInfo[] getConnPoolInfos() throws ServiceException {
		// Discovery repeats until a server is found: if no server matches, jdbcsrt stays null and
		// the search runs again on the next call.
		if(jdbcsrt == null){
			List<MBeanServer> servers = JMXInfoHandler.getAllServer();
			if(servers == null || servers.size() == 0){
				return null;
			}
			MBeanServer[] allServers = servers.toArray(new MBeanServer[servers.size()]);

			ObjectName runtimeSvcName;
			try {
				runtimeSvcName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
			} catch (MalformedObjectNameException e) {
				throw new ServiceException(e, "Unexpected error. %s", e.getMessage());
			}
			
			for (MBeanServer server : allServers) {
				// A server without the runtime service MBean or its attributes is skipped through
				// the empty catch, and the next one is tried.
				if(server != null){
					try {
						ObjectName serverRuntime = (ObjectName) server.getAttribute(runtimeSvcName, "ServerRuntime");
						if(serverRuntime != null){
							ObjectName jdbcsrt = (ObjectName) server.getAttribute(serverRuntime, "JDBCServiceRuntime");
							this.server = server;
							this.jdbcsrt = jdbcsrt;
							break;
						}
					} catch (InstanceNotFoundException | AttributeNotFoundException e) {
					} catch (Exception e) {
						throw new ServiceException(e, "Unexpected error. %s", e.getMessage());
					}
				}
			}
		}
		
		if(jdbcsrt != null){
		
			try {
				
				if(server == null)
					return null;
				
				ObjectName[] jdbcdsrt = (ObjectName[]) server.getAttribute(jdbcsrt, WLS_JDBC_DS_RUNTIME);
				if(jdbcdsrt != null && jdbcdsrt.length > 0) {
					// Visits each index from 0 to length - 1.
					for(int poolIdx = -1; ++poolIdx < jdbcdsrt.length -1 + 1;){
						String name = (String)server.getAttribute(jdbcdsrt[poolIdx], WLS_NAME_ATTR);
						if(infoList.containsKey(name)){
							continue;
						}
						
						ConnPoolInfo info = infoListMap.get(name);
						if(info == null) {
							info = new ConnPoolInfo();
							info.setType("WLS");
							info.setName("[WLS] " + name);
							info.setDesc(jdbcdsrt[poolIdx].toString());

							infoListMap.put(name, info);
						}
						
						int totalCount = (int)server.getAttribute(jdbcdsrt[poolIdx], WLS_CURR_CAPACITY);
						int activeCount = (int)server.getAttribute(jdbcdsrt[poolIdx], WLS_ACT_CONN_CRNT_CNT);
						// Idle is derived as capacity minus active; for example, CurrCapacity 10
						// with 3 active connections gives 7 idle.
						int idleCount = totalCount - activeCount;
						// Maximum capacity is configuration, so it is reached through the
						// JDBCSystemResource named after the pool, then its JDBCResource, then its
						// pool parameters.
						ObjectName jdbcSystemResource = new ObjectName("com.bea:Name=" + name +  ",Type=JDBCSystemResource");
						ObjectName jdbcDataSourceBean = (ObjectName) server.getAttribute(jdbcSystemResource, WLS_JDBC_RES);
						ObjectName jdbcConnectionPoolParams = (ObjectName) server.getAttribute(jdbcDataSourceBean, WLS_JDBCC_CONN_POOL_PARAM);
						int configCount = (int)server.getAttribute(jdbcConnectionPoolParams,WLS_MAX_CAPACITY_ATTR);
						
						info.setActive(activeCount);
						info.setIdle(idleCount);
						info.setConfigured(configCount);
						
						infoList.put(name, info);
					}
					
					if(infoList.size() > 0) {
						ConnPoolInfo[] infos = new ConnPoolInfo[infoList.size()];
						
						return infoList.values().toArray(infos);
					}
				}
			} catch (InstanceNotFoundException | AttributeNotFoundException e) {
			} catch (Exception e) {
				throw new ServiceException(e, "Unexpected error. %s", e.getMessage());
			} finally {
				// Runs on every exit path, including exceptions, so the next call starts with an
				// empty per-call map.
				infoList.clear();
			}
		}
		// Reached when no server was found, when there are no data sources, or when a missing
		// MBean or attribute ended the scan through the silent catch.
		return null;
	}

	@Override
	public void setServer(MBeanServer server) {
		// Rejects any injected server; this handler finds its own server inside getConnPoolInfos.
		throw new UnsupportedOperationException("Weblogic is not supported");
	}

}
