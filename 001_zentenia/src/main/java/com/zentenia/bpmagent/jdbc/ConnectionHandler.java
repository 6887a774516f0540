/*
 * Static hooks around JDBC calls: each Begin method opens a traced section and returns a token,
 * and the matching End method takes that token and closes the section. An End method may also
 * register or wrap the JDBC object. Driver connections and pool connections go into separate
 * meters, statements go into StmtResMeter, and doClose removes a connection from whichever
 * connection meter holds it. A null token means nothing was started, and the End method then
 * returns the original object unchanged.
 */
package com.zentenia.bpmagent.jdbc;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.jdbc.proxy.ProxyHelper;
import com.zentenia.bpmagent.jdbc.src.BpmCStatementWrapper;
import com.zentenia.bpmagent.jdbc.src.BpmConnectionWrapper;
import com.zentenia.bpmagent.jdbc.src.BpmPStatementWrapper;
import com.zentenia.bpmagent.jdbc.src.BpmStatementWrapper;
import com.zentenia.bpmagent.jdbc.src.BpmV8CStatementWrapper;
import com.zentenia.bpmagent.jdbc.src.BpmV8PStatementWrapper;
import com.zentenia.bpmagent.util.BpmClassHelper;
import com.zentenia.bpmcommon.GPB;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class ConnectionHandler {

	private static final Bpm bpm = Bpm.instance;
	private static final StmtResMeter stmtMeter = StmtResMeter.instance;
	private static final PoolConnResMeter POOL_CONN_METER_INST = PoolConnResMeter.instance;
	private static final DriverConnResMeter DRIVER_CONN_METER_INST = DriverConnResMeter.instance;
	/**
	 * Chooses between the V8 and the plain statement wrapper classes: 8 when java.sql.SQLType can
	 * be loaded, otherwise 6.
	 */
	private static int srcVersion = 6;

	// static constructor
	static {
		// check java version.
		try {
			// java.sql.SQLType exists from Java 8 onward, so whether it loads serves as the
			// runtime version check.
			Class<?> sqlType =  Class.forName("java.sql.SQLType");

			if(sqlType != null) {
				srcVersion = 8;
			}
		} catch (ClassNotFoundException e) {
			srcVersion = 6;
		}
	}

	/**
	 * Returns null when already inside a driver-connect section, so nested calls leave the section
	 * to the outer pair. Otherwise it marks the section and returns the started trace. When
	 * traceJdbcConn is off or start returns null, it returns the PDType constant itself as a
	 * marker token.
	 */
	public static Object doDriverConnectBegin() {
		Tracer2 tracer = Bpm.getTracer();

		if (tracer.getSectionType() == GPB.PDType.jdbcDriverManagerGetConn) {
			return null;
		}

		Object tracedData = null;

		if (AgentConfig.getConfig().traceJdbcConn) {
			tracedData = tracer.start(GPB.PDType.jdbcDriverManagerGetConn, null, null, null);
		}

		tracer.setSectionType(GPB.PDType.jdbcDriverManagerGetConn);
		if (tracedData != null)
			return (tracedData);
		return (GPB.PDType.jdbcDriverManagerGetConn);
	}

	public static void doDriverConnectEnd(Object tracedData, Connection driverConn, boolean traceConnObj) {
		// A null token came from a nested call, so the section type set by the outer Begin is left
		// in place.
		if (tracedData == null) {
			return;
		}

		AbstractConnResMeter.ConnObjInfo driverConnInfo = null;

		if (traceConnObj && driverConn != null) {
			driverConnInfo = DRIVER_CONN_METER_INST.addResource(driverConn, true);

			if (driverConnInfo != null && AgentConfig.getConfig().traceJdbcConnId) {
				driverConnInfo.setConnId(JDBCHelper.getConnectionId(driverConn));
			}
		}

		Tracer2 tracer = Bpm.getTracer();
		// The PDType marker means no trace was started, so only the section type is cleared.
		if (tracedData != GPB.PDType.jdbcDriverManagerGetConn) {
			tracer.end(tracedData, null, null, driverConnInfo, 0L);
		}

		tracer.setSectionType(null);
	}

	public static Object doPoolGetConnectionBegin() {
		if (!AgentConfig.getConfig().traceJdbcConnPool) {
			return (null);
		}

		return (bpm.start(GPB.PDType.jdbcPoolGetConn, null, null, null));
	}

	/**
	 * Returns the connection to give to the application: a wrapper when useJdbcConnWrapper is on
	 * and wrapping succeeded, otherwise poolConn itself.
	 */
	public static Connection doPoolGetConnectionEnd(Object tracedData, Connection poolConn, boolean traceConnObj) {
		if (tracedData == null) {
			return (poolConn);
		}

		Connection wrapper = null;

		AbstractConnResMeter.ConnObjInfo poolConnInfo = null;
		try {
			if (traceConnObj && poolConn != null) {
				poolConnInfo = POOL_CONN_METER_INST.addResource(poolConn, true);

				final AgentConfig config = AgentConfig.getConfig();
				if (config.useJdbcConnWrapper) {
					// jdbcWrapperMode 0 selects ProxyHelper; any other value uses BpmClassHelper
					// with BpmConnectionWrapper.
					if(config.jdbcWrapperMode == 0) {
						wrapper = ProxyHelper.getConnectionWrapper(poolConn);
					}else {
						wrapper = (Connection) BpmClassHelper.wrap(BpmConnectionWrapper.class, poolConn);
					}
				}
			}
		} catch(Exception e) {
			// wrapping error is not critical. We just ignore exception.
			bpm.getLogger().error("Internal error." + e.getMessage(), e);
		}

		// end is still called when registration or wrapping failed, so the section opened by
		// doPoolGetConnectionBegin is closed.
		bpm.end(tracedData, null, poolConnInfo);
		if (wrapper != null) {
			return (wrapper);
		}
		return (poolConn);
	}

	public static Object doCreateStmtBegin(GPB.PDType type, Object conn, boolean wrapStmt) {
		final AgentConfig config = AgentConfig.getConfig();

		if (!config.traceJdbcStmt) {
			return (null);
		}

		// Driver connections are looked up first. Pool connections count only when the statement
		// will be wrapped and useJdbcStmtWrapper is on, and a connection in neither meter is not
		// traced.
		AbstractConnResMeter.ConnObjInfo connInfo = DRIVER_CONN_METER_INST.getResource(conn);
		if (connInfo == null) {
			if (wrapStmt && config.useJdbcStmtWrapper) {
				connInfo = POOL_CONN_METER_INST.getResource(conn);
			}

			if (connInfo == null) {
				return (null);
			}
		}

		Tracer2 tracer = Bpm.getTracer();
		Object tracedData = tracer.start(type, null, null, connInfo);
		// When start returns no token, the connection info is still set as the tracer's current
		// detail. The caller gets null, and doCreateStmtEnd then returns stmt unchanged.
		if (tracedData == null) {
			tracer.setCurrentDetail(connInfo);
		}

		return (tracedData);
	}

	public static Object doCreateStmtEnd(Object tracedData, Object stmt, Object sql, boolean wrapStmt) {
		if (tracedData == null) {
			return (stmt);
		}

		// The statement is registered with its connection info and SQL before any wrapping, so the
		// meter tracks the unwrapped object.
		bpm.end(tracedData, stmt, stmtMeter.addResource(stmt, ((Tracer2.TracedData) tracedData).getJdbcConnInfo(), sql));

		if (!wrapStmt) {
			return (stmt);
		}

		final AgentConfig config = AgentConfig.getConfig();
		if (!config.useJdbcStmtWrapper) {
			return (stmt);
		}

		try {
			Object wrapper = null;
			if ( config.jdbcWrapperMode == 0) {
				// Subtypes are tested first because CallableStatement extends PreparedStatement,
				// which extends Statement, so the most specific wrapper is chosen.
				if (stmt instanceof CallableStatement) {
					wrapper = ProxyHelper.getCStatementWrapper((CallableStatement) stmt);
				} else if (stmt instanceof PreparedStatement) {
					wrapper = ProxyHelper.getPStatementWrapper((PreparedStatement) stmt);
				} else if (stmt instanceof Statement) {
					wrapper = ProxyHelper.getStatementWrapper((Statement) stmt);
				}
			} else {
				// agent wrapping
				if (stmt instanceof CallableStatement) {
					// Java 8 runtimes get the V8 variants for callable and prepared statements; a
					// plain Statement has one wrapper for both versions.
					if(srcVersion == 8) {
						wrapper = BpmClassHelper.wrap(BpmV8CStatementWrapper.class, stmt);
					} else {
						wrapper = BpmClassHelper.wrap(BpmCStatementWrapper.class, stmt);
					}
				} else if (stmt instanceof PreparedStatement) {
					if(srcVersion == 8) {
						wrapper = BpmClassHelper.wrap(BpmV8PStatementWrapper.class, stmt);
					} else {
						wrapper = BpmClassHelper.wrap(BpmPStatementWrapper.class, stmt);
					}
				} else if (stmt instanceof Statement) {
					wrapper = BpmClassHelper.wrap(BpmStatementWrapper.class, stmt);
				}
			}

			// no wrapper was created: keep the original statement
			if (wrapper == null) {
				return (stmt);
			}

			return (wrapper);

		} catch (Exception e) {
			// wrapping error is not critical. We just ignore exception.
			bpm.getLogger().error("Internal error." + e.getMessage(), e);
		}

		return (stmt);
	}

	public static Object doCommitBegin() {
		if (!AgentConfig.getConfig().traceJdbcConn) {
			return (null);
		}

		return (bpm.start(GPB.PDType.jdbcConnCommit, null, null, null));
	}

	public static Object doRollbackBegin() {
		if (!AgentConfig.getConfig().traceJdbcConn) {
			return (null);
		}

		return (bpm.start(GPB.PDType.jdbcConnRollback, null, null, null));
	}

	/**
	 * The connection is removed from the driver meter if it is there, otherwise from the pool
	 * meter.
	 */
	public static void doClose(Object conn) {
		if (DRIVER_CONN_METER_INST.removeResource(conn) == null) {
			POOL_CONN_METER_INST.removeResource(conn);
		}
	}
}
