/*
 * Defines the contract every pool handler meets and the ConnPoolInfo record they fill. Handlers
 * set raw counts through the setters, and the getters clamp them so the derived values stay
 * consistent. maxActive keeps the highest active count seen until it is read with reset.
 */
package com.zentenia.bpmagent.jmx;

import com.zentenia.bpmagent.jdbc.PoolInfo;
import com.zentenia.bpmcommon.exception.ServiceException;

import javax.management.MBeanServer;

public interface JDBCConnPoolHandler {
	public ConnPoolInfo[] getConnPoolInfos() throws ServiceException;
	public void setServer(MBeanServer server);
	
	public static class ConnPoolInfo implements PoolInfo {
		private boolean disable = false;
		private String type, name, desc;
		private int configured, active, maxActive, idle;
		
		@Override public int getNumActive() { return active; }
		@Override public int getNumIdle() { return (idle<0) ? 0 : idle; }
		/**
		 * Never below the current total. For example, configured 10 with active 8 and idle 4
		 * reports 12, so getConfiguredRemain gives 0 rather than -2.
		 */
		@Override public int getConfigured() { 
			int total = getNumTotal();
			return (configured < total) ? total : configured; 
		}
		
		@Override
		public int getConfiguredRemain() {
			int remain = getConfigured() - getNumTotal();
			return (remain < 0) ? 0 : remain;
		}
		
		@Override
		public int getNumTotal() {
			int act = getNumActive();
			// A negative active count yields -1 here instead of a sum.
			if (act < 0) { return -1; }
			int idle = getNumIdle();
			return (act + idle);
		}
		
		public boolean isDisable()               { return disable;    }
		public void setDisable(boolean disable)  { this.disable = disable; }
		public void setActive(int count)         { this.active = count; if (maxActive < count) { maxActive = count; } }
		public int getMaxActive()                { return this.maxActive; }
		public void setIdle(int count)           { this.idle = count; }
		public void setType(String type)         { this.type = type;  }
		public void setName(String name)         { this.name = name; }
		public void setDesc(String desc)         { this.desc = desc; }
		public void setConfigured(int count)     { this.configured = count; }

		/**
		 * Reading with reset true starts a new window, and the next setActive sets the mark
		 * afresh.
		 */
		public int getNumMaxActive(boolean reset) {
			if (reset) {
				int maxNum = maxActive;
				maxActive = 0;
				return maxNum;
			} else { return maxActive; }
		}
		
		@Override public String getName() { return name; }
		@Override public String getDesc() { return desc; }
		@Override public String getType() { return type; }
	}
}
