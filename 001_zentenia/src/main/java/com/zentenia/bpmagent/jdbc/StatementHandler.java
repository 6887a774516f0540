/*
 * Static hooks placed around JDBC statement calls. Most begin methods look up the statement's
 * record in StmtResMeter, store its SQL and open a Bpm trace, returning the traced object, or null
 * when tracing is off, the statement is untracked or Bpm starts nothing. The matching end method
 * takes that object, marks the statement finished, closes the trace and registers any result set
 * with ResultSetResMeter, wrapping it when configured. doSetParam and doClose keep the statement
 * records current between calls.
 */
package com.zentenia.bpmagent.jdbc;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.jdbc.proxy.ProxyHelper;
import com.zentenia.bpmagent.jdbc.src.BpmResultSetWrapper;
import com.zentenia.bpmagent.util.BpmClassHelper;
import com.zentenia.bpmcommon.GPB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class StatementHandler {
	private static final Bpm bpm = Bpm.instance;
	private static final StmtResMeter stmtMeter = StmtResMeter.instance;
	private static final ResultSetResMeter rsMeter = ResultSetResMeter.instance;

	/**
	 * Callers must hand the returned value, even null, to doExecuteEnd or doExecuteEndByException;
	 * a null there makes both end methods do nothing.
	 */
	public static Object doExecuteBegin(Object stmt, Object sql) {
		if(!AgentConfig.getConfig().traceJdbcStmt) return null;
		StmtResMeter.StmtObjInfo stmtInfo = stmtMeter.getResource(stmt);
		if(stmtInfo==null) return null;
		// SQL is stored only when the record is not already executing, so a reentrant call on the
		// same statement keeps the SQL set by the outer call.
		if(!stmtInfo.isExecuting()) stmtInfo.setSql((String)sql, 3);
		Object objTraced;
		// The runtime statement class picks the prepared or plain trace type.
		if(stmt instanceof PreparedStatement) {
			objTraced = bpm.start(GPB.PDType.jdbcPstmtExecute, null, null, stmtInfo);
		}
		else {
			objTraced = bpm.start(GPB.PDType.jdbcStmtExecute, null, null, stmtInfo);
		}
		if(objTraced == null) return null;
		// Marked executing only after a trace really started, so isExecuting pairs with
		// setExecuted in the end methods.
		stmtInfo.setExecute();
		return objTraced;
	}
	
	public static Object doExecuteEnd(Object objTraced, Object rsSet, boolean wrapRs) {
		if(objTraced == null) return rsSet;
		StmtResMeter.StmtObjInfo stmtInfo= ((Tracer2.TracedData) objTraced).getJdbcStmtInfo();
		if( stmtInfo != null) {
			stmtInfo.setExecuted();
		}
		// The trace is closed before the result set is registered, so the registration does not
		// feed into this trace.
		bpm.end(objTraced, null, stmtInfo);
		if(rsSet != null) {
			ResultSetResMeter.ResultSetObjInfo rsInfo = rsMeter.addResource(rsSet, stmtInfo);
			if(rsInfo != null) {
				// The new result-set record starts with no trace of its own.
				rsInfo.tracedData = null;
			}
			if(wrapRs) {
				try {
					AgentConfig config = AgentConfig.getConfig();
					// With wrappers disabled the raw result set is returned even when wrapRs is
					// true.
					if(!config.useJdbcStmtWrapper) {
						return rsSet;
					}
					Object wrapper = null;
					// Mode 0 uses ProxyHelper; any other value uses BpmClassHelper.
					if(config.jdbcWrapperMode == 0) {
						wrapper = ProxyHelper.getResultSetWrapper((ResultSet)rsSet);
					}
					else {
						wrapper = BpmClassHelper.wrap(BpmResultSetWrapper.class, rsSet);
					}
					// A failed wrap falls back to the driver's own result set.
					if(wrapper == null) return rsSet;
					return wrapper;
				}
				catch(Exception e) {
					bpm.getLogger().error("Internal error." + e.getMessage(),e);
					// Any wrapping error is logged and the raw result set is returned, so the
					// application call still succeeds.
					return rsSet;
				}
			}
		}
		return rsSet;
	}

	public static void doExecuteEndByException(Object objTraced, Throwable e) {
		if(objTraced == null) return;
		// Clears the executing mark before the trace ends with the error, matching doExecuteEnd.
		StmtResMeter.StmtObjInfo stmtInfo= ((Tracer2.TracedData) objTraced).getJdbcStmtInfo();
		if(stmtInfo != null) {
			stmtInfo.setExecuted();
		}
		bpm.endByException(objTraced, e);
	}

	public static Object doExecuteUpdateBegin(Object stmt, Object sql) {
		if(!AgentConfig.getConfig().traceJdbcStmt) return null;
		StmtResMeter.StmtObjInfo stmtInfo = stmtMeter.getResource(stmt);
		if(stmtInfo==null) return null;
		if(!stmtInfo.isExecuting()) stmtInfo.setSql((String)sql, 2); 
		Object objTraced;
		if(stmt instanceof PreparedStatement) {
			objTraced = bpm.start(GPB.PDType.jdbcPstmtExecuteUpdate, null, null, stmtInfo);
		}
		else {
			objTraced = bpm.start(GPB.PDType.jdbcStmtExecuteUpdate, null, null, stmtInfo);
		}
		if(objTraced == null) return null;
		stmtInfo.setExecute();
		return objTraced;
	}
	
	public static Object doExecuteBatchBegin(Object stmt) {
		if(!AgentConfig.getConfig().traceJdbcStmt) return null;
		StmtResMeter.StmtObjInfo stmtInfo = stmtMeter.getResource(stmt);
		if(stmtInfo==null) return null;
		// executeBatch takes no SQL, so null is passed; the SQL collected by addBatch calls is
		// kept inside the record.
		if(!stmtInfo.isExecuting()) stmtInfo.setSql(null, 3); 
		Object objTraced;
		if(stmt instanceof PreparedStatement) {
			objTraced = bpm.start(GPB.PDType.jdbcPstmtExecuteBatch, null, null, stmtInfo);
		}
		else {
			objTraced = bpm.start(GPB.PDType.jdbcStmtExecuteBatch, null, null, stmtInfo);
		}
		if(objTraced == null) return null;
		stmtInfo.setExecute();
		return objTraced;
	}
	
	public static Object doAddBatchBegin(Object stmt, Object sql) {
		if(!AgentConfig.getConfig().traceJdbcStmt) return null;
		StmtResMeter.StmtObjInfo stmtInfo = stmtMeter.getResource(stmt);
		if(stmtInfo == null) return null;
		// Unlike the execute hooks, addBatch always records its SQL, without the isExecuting
		// check.
		stmtInfo.setSql((String)sql, 0);
		// With no trace on the record a new one is started; later addBatch calls add to the
		// existing tracedData via startUpdate.
		if(stmtInfo.tracedData == null) {
			// Type comes from the stored stmtType rather than an instanceof test.
			if(stmtInfo.stmtType == StmtResMeter.STMT_TYPE.pstmt) {
				return bpm.start(GPB.PDType.jdbcPstmtAddBatch, null, null, stmtInfo);
			}
			else {
				return bpm.start(GPB.PDType.jdbcStmtAddBatch, null, null, stmtInfo);
			}
		}
		else {
			return bpm.startUpdate(stmtInfo.tracedData, null, null, stmtInfo);
		}
	}

	public static Object doExecuteQueryBegin(Object stmt, Object sql) {
		if(!AgentConfig.getConfig().traceJdbcStmt) return null;
		StmtResMeter.StmtObjInfo stmtInfo = stmtMeter.getResource(stmt);
		if(stmtInfo == null) return null;
		if(!stmtInfo.isExecuting()) stmtInfo.setSql((String)sql, 1); 
		Object objTraced;
		if(stmt instanceof PreparedStatement) {
			objTraced = bpm.start(GPB.PDType.jdbcPstmtExecuteQuery, null, null, stmtInfo);
		}
		else {
			objTraced = bpm.start(GPB.PDType.jdbcStmtExecuteQuery, null, null, stmtInfo);
		}
		if(objTraced == null) return null;
		stmtInfo.setExecute();
		return objTraced;
	}

	public static Object doGetResultSetBegin(Object stmt) {
		// Gated by the result-set flag, not the statement flag.
		if(!AgentConfig.getConfig().traceJdbcResultSet) return null;
		StmtResMeter.StmtObjInfo stmtInfo = stmtMeter.getResource(stmt);
		if(stmtInfo == null) return null;
		return bpm.start(GPB.PDType.jdbcStmtGetResultSet, null, null, stmtInfo);
	}

	public static Object doGetResultSetEnd(Object objTraced, Object resultSet, boolean wrapRs) {
		if(objTraced == null) return resultSet;
		Object wrapper;
		ResultSetResMeter.ResultSetObjInfo rsInfo = null;
		wrapper = null;
		if(resultSet != null) {
			Tracer2.TracedData traced = (Tracer2.TracedData)objTraced; 
			// Here the result set is registered before bpm.end, and its record (null when no
			// result set came back) is passed to the end call.
			rsInfo = ResultSetResMeter.instance.addResource(resultSet, traced.getJdbcStmtInfo());
			if(rsInfo != null) rsInfo.tracedData = null;
			if(wrapRs) {
				try {
					AgentConfig config = AgentConfig.getConfig();
					if(config.useJdbcStmtWrapper) {
						if(config.jdbcWrapperMode == 0) {
							wrapper = ProxyHelper.getResultSetWrapper((ResultSet) resultSet);
						}
						else {
							wrapper = BpmClassHelper.wrap(BpmResultSetWrapper.class, resultSet);
						}
					}
				}
				catch(Exception e) {
					bpm.getLogger().error("Internal error." + e.getMessage(),e);
				}
			}
		}
		
		bpm.end(objTraced, null, rsInfo);
		if(wrapper != null) return wrapper;
		return resultSet;
	}

	public static Object doGetMoreResults1Begin(Object stmt) {
		if(!AgentConfig.getConfig().traceJdbcResultSet) return null;
		StmtResMeter.StmtObjInfo stmtInfo = stmtMeter.getResource(stmt);
		if(stmtInfo == null) return null;
		// The no-argument getMoreResults is recorded as Statement.CLOSE_CURRENT_RESULT, the mode
		// JDBC defines for that form.
		return bpm.start(GPB.PDType.jdbcStmtGetMoreResults, null, Integer.valueOf(Statement.CLOSE_CURRENT_RESULT), stmtInfo);
	}

	public static Object doGetMoreResults2Begin(Object stmt, int current) {
		if(!AgentConfig.getConfig().traceJdbcResultSet) return null;
		StmtResMeter.StmtObjInfo stmtInfo = stmtMeter.getResource(stmt);
		if(stmtInfo == null) return null;
		return bpm.start(GPB.PDType.jdbcStmtGetMoreResults, null, Integer.valueOf(current), stmtInfo);
	}
	//not argument handler, just resource handler..
	public static void doSetParam(Object prepStmt, int index, Object param) {
		// Parameters are only stored in the statement record; no trace is opened for a set call.
		if(!AgentConfig.getConfig().traceJdbcStmt) return;
		StmtResMeter.StmtObjInfo stmtInfo = StmtResMeter.instance.getResource(prepStmt);
		if(stmtInfo != null) {
			stmtInfo.setPstmtParam(index, param);
		}
	}
	public static void doClose(Object stmt) {
		// Runs without checking any config flag, so records are removed even if tracing was
		// switched off after the statement was registered.
		stmtMeter.removeResource(stmt);
	}
}
