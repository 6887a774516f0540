/*
 * Merges the pool lists of the pool-library handlers it finds into one array, and is itself a
 * JDBCConnPoolHandler. findHandlers fills handlers only once at least one library handler exists.
 * getConnPoolInfos retries that search while handlers is null, then asks each handler in turn and
 * skips any that throws ServiceException. No handlers or no pools gives null, not an empty array.
 */
package com.zentenia.bpmagent.jmx;

import com.zentenia.bpmcommon.exception.ServiceException;
import com.zentenia.java.util.ArrayList;

import javax.management.MBeanServer;

public class GeneralConnPoolHandler implements JDBCConnPoolHandler {
	/**
	 * Builds the shared instance once, on the first getHandler call, through class initialization.
	 */
	private static class LazyHolder{
		static final GeneralConnPoolHandler handler = new GeneralConnPoolHandler();
	}
	
	public static GeneralConnPoolHandler getHandler() { return LazyHolder.handler; }
	private JDBCConnPoolHandler[] handlers = null;
	
	public GeneralConnPoolHandler() { findHandlers(); }

	// Called again while no library handler is found, so a library loaded later is still found.
	private void findHandlers() {
		ArrayList<JDBCConnPoolHandler> list = new ArrayList<JDBCConnPoolHandler>();
		HikariCPHandler hikari = HikariCPHandler.getHandler();
		if (hikari != null) {list.add(hikari);}
		if (list.size()>0) {handlers = list.toArray(new JDBCConnPoolHandler[list.size()]);}
	}
	
	/**
	 * Nothing is passed on here, since the Hikari handler looks up the platform server itself.
	 */
	@Override public void setServer(MBeanServer server) {}
	
	@Override
	public JDBCConnPoolHandler.ConnPoolInfo[] getConnPoolInfos() {
		if (handlers == null) { findHandlers(); }
		if (handlers == null || handlers.length == 0) { return null; }
		ArrayList<JDBCConnPoolHandler.ConnPoolInfo> list = new ArrayList<JDBCConnPoolHandler.ConnPoolInfo>();
		for (JDBCConnPoolHandler handler : handlers) {
			try {
				JDBCConnPoolHandler.ConnPoolInfo[] pools = handler.getConnPoolInfos();
				if (pools != null && pools.length > 0) { for(JDBCConnPoolHandler.ConnPoolInfo pool : pools) { list.add(pool); } }
			} catch (ServiceException e) { continue; }
		}
		if (list.size() == 0) { return null; } 
		else { return list.toArray(new JDBCConnPoolHandler.ConnPoolInfo[list.size()]); }
	}
}
