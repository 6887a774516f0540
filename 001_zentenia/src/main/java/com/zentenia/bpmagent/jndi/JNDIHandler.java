/*
 * Brackets JNDI lookups with a trace. jndiLookupBegin opens a trace entry for the name when JNDI
 * tracing is enabled. jndiLookupEnd closes that entry with the result and can replace a looked-up
 * DataSource with an agent wrapper.
 */
package com.zentenia.bpmagent.jndi;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.jdbc.proxy.ProxyHelper;
import com.zentenia.bpmagent.jdbc.src.BpmDataSourceWrapper;
import com.zentenia.bpmagent.util.BpmClassHelper;
import com.zentenia.bpmcommon.GPB;

import javax.sql.DataSource;

public class JNDIHandler {
	private static final Bpm bpm = Bpm.instance;

	
	public static Object jndiLookupBegin(Object lookupName){
		if (!AgentConfig.getConfig().traceJndi) {
			return null;
		}
		return bpm.start(GPB.PDType.jndiLookUp, lookupName, null, null);
	}

	public static Object jndiLookupEnd(Object traced, Object lookuped) {
		// A null handle means tracing was off at begin, so the result passes through with no trace
		// and no wrapping.
		if (traced == null) {
			return lookuped;
		}
		bpm.end(traced, lookuped, null);
		// DataSource wrapper
		if (lookuped instanceof DataSource) {
			AgentConfig config = AgentConfig.getConfig();
			if (config.useJdbcDsWrapper) {
				try {
					Object wrapper = null;
					// Mode 0 builds a proxy wrapper; any other mode wraps the object with the
					// BpmDataSourceWrapper class.
					if (config.jdbcWrapperMode == 0) {
						wrapper = ProxyHelper.getDataSourceWrapper((DataSource) lookuped);
					} else {
						wrapper = BpmClassHelper.wrap(BpmDataSourceWrapper.class,lookuped);
					}
					
					if(wrapper == null){
						return lookuped;
					}
					
					return wrapper;
				} catch (Exception e) {
					// A failure while wrapping is logged, and the unwrapped DataSource is
					// returned.
					bpm.getLogger().error("Internal error." + e.getMessage(), e);
				}
			}
		}
		return lookuped;
	}
}
