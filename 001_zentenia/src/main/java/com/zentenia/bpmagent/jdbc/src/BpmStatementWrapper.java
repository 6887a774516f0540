/*
 * Wraps a JDBC Statement so that execution, result-set retrieval, batching and close are reported
 * to the shared BpmBase instance, while other methods delegate straight to the wrapped driver
 * statement. Each traced method follows one sequence: a start hook receives the driver statement
 * (and SQL where there is one) and returns a trace object, the driver call runs, then either a
 * success hook or an exception hook receives that trace object. Failures inside the start and
 * success hooks are logged through SujiMainBase.error and swallowed, so the driver's result still
 * reaches the caller. Driver failures are reported and then rethrown, with non-SQL throwables
 * wrapped in an SQLException.
 */
package com.zentenia.bpmagent.jdbc.src;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class BpmStatementWrapper implements Statement {
	/**
	 * Set once in the constructor; every method, traced or not, ends on this driver statement.
	 */
	protected final Statement orgObject;
	/**
	 * Read from the static BpmBase.instance when the wrapper is constructed, so each wrapper keeps
	 * the instance that was current at that moment.
	 */
	private final BpmBase bpm = BpmBase.instance;

	public BpmStatementWrapper(Statement stmt) {
		this.orgObject = stmt;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// The answer comes from the driver statement alone; this wrapper does not check its own
		// type before delegating.
		return orgObject.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return orgObject.isWrapperFor(iface);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Stays null if the start hook throws, and that null is then what the success or exception
		// hook receives.
		Object tracedObj = null;
		ResultSet orgRs = null;

		try {
			tracedObj = bpm.stmtExecuteQuery(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			// The driver call runs whether or not the start hook succeeded.
			orgRs = orgObject.executeQuery(sql);
			try {
				// The hook's return value replaces the driver's result set, so the caller may get
				// a different ResultSet object; if the hook throws, or returns a non-ResultSet so
				// the cast fails with ClassCastException, the error is logged and orgRs is
				// returned below.
				return (ResultSet) bpm.stmtExecuted(tracedObj, orgRs, true);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return orgRs;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// Same sequence as executeQuery, but the success hook gets null and false instead of a
		// result, and the driver's row count is returned unchanged.
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecuteUpdate(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			int rtn = orgObject.executeUpdate(sql);
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			// Close is reported before the driver statement is closed; a failing hook is logged
			// and the driver close still runs.
			bpm.stmtClose(orgObject);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}
		orgObject.close();
	}

	/**
	 * Settings and status methods such as this one delegate directly with no hook.
	 */
	@Override
	public int getMaxFieldSize() throws SQLException {
		return orgObject.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		orgObject.setMaxFieldSize(max);
	}

	@Override
	public int getMaxRows() throws SQLException {
		return orgObject.getMaxRows();
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		orgObject.setMaxRows(max);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		orgObject.setEscapeProcessing(enable);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return orgObject.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		orgObject.setQueryTimeout(seconds);
	}

	@Override
	public void cancel() throws SQLException {
		orgObject.cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return orgObject.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		orgObject.clearWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		orgObject.setCursorName(name);
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecute(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			boolean rtn = orgObject.execute(sql);
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Uses its own hook pair, stmtGetResultSet and stmtGetResultSetEnd, and reports failures
	 * through endByException rather than stmtExecutedByException. As in executeQuery, the end
	 * hook's return value becomes the result set, falling back to the driver's on any hook error.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException {
		Object tracedObj = null;
		ResultSet orgRs = null;

		try {
			tracedObj = bpm.stmtGetResultSet(orgObject);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			orgRs = orgObject.getResultSet();
			try {
				return (ResultSet) bpm.stmtGetResultSetEnd(tracedObj, orgRs, true);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return orgRs;
		} catch (SQLException e) {
			bpm.endByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.endByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return orgObject.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		// Traced through stmtGetMoreResults1 and the generic end hook, which gets null for both
		// trailing arguments; the driver's boolean is returned unchanged.
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtGetMoreResults1(orgObject);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			boolean rtn = orgObject.getMoreResults();
			try {
				bpm.end(tracedObj, null, null);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.endByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.endByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		orgObject.setFetchDirection(direction);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return orgObject.getFetchDirection();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		orgObject.setFetchSize(rows);
	}

	@Override
	public int getFetchSize() throws SQLException {
		return orgObject.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return orgObject.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return orgObject.getResultSetType();
	}

	/**
	 * Each added SQL string gets its own start and end pair; running the batch is reported
	 * separately in executeBatch.
	 */
	@Override
	public void addBatch(String sql) throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtAddBatch(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			orgObject.addBatch(sql);
			try {
				bpm.end(tracedObj, null, null);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return;
		} catch (SQLException e) {
			bpm.endByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.endByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void clearBatch() throws SQLException {
		// Delegates directly, so no hook is told the pending batch was cleared.
		orgObject.clearBatch();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecuteBatch(orgObject);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			int[] rtn = orgObject.executeBatch();
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		return orgObject.getConnection();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		Object tracedObj = null;

		try {
			// The current flag, which says what happens to open result sets, goes to
			// stmtGetMoreResults2 as well as to the driver.
			tracedObj = bpm.stmtGetMoreResults2(orgObject, current);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			boolean rtn = orgObject.getMoreResults(current);
			try {
				bpm.end(tracedObj, null, null);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.endByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.endByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Returned straight from the driver with no hook, unlike getResultSet.
	 */
	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return orgObject.getGeneratedKeys();
	}

	/**
	 * The key-generation flag goes only to the driver; the start hook sees the same statement and
	 * SQL as the one-argument overload, so the trace does not tell the two apart.
	 */
	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecuteUpdate(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			int rtn = orgObject.executeUpdate(sql, autoGeneratedKeys);
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Column indexes go only to the driver; tracing matches the plain executeUpdate.
	 */
	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecuteUpdate(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			int rtn = orgObject.executeUpdate(sql, columnIndexes);
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Column names go only to the driver; tracing matches the plain executeUpdate.
	 */
	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecuteUpdate(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			int rtn = orgObject.executeUpdate(sql, columnNames);
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * The key-generation flag goes only to the driver; tracing matches the plain execute.
	 */
	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecute(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			boolean rtn = orgObject.execute(sql, autoGeneratedKeys);
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Column indexes go only to the driver; tracing matches the plain execute.
	 */
	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecute(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			boolean rtn = orgObject.execute(sql, columnIndexes);
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Column names go only to the driver; tracing matches the plain execute.
	 */
	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecute(orgObject, sql);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			boolean rtn = orgObject.execute(sql, columnNames);
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return orgObject.getResultSetHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return orgObject.isClosed();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		orgObject.setPoolable(poolable);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return orgObject.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		orgObject.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return orgObject.isCloseOnCompletion();
	}

	/**
	 * This and the other long-count methods below delegate directly with no hooks, unlike their
	 * int counterparts above.
	 */
	@Override
	public long[] executeLargeBatch() throws SQLException {
		return orgObject.executeLargeBatch();
	}

	@Override
	public long executeLargeUpdate(String sql) throws SQLException {
		return orgObject.executeLargeUpdate(sql);
	}

	@Override
	public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return orgObject.executeLargeUpdate(sql, autoGeneratedKeys);
	}

	@Override
	public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return orgObject.executeLargeUpdate(sql, columnIndexes);
	}

	@Override
	public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
		return orgObject.executeLargeUpdate(sql, columnNames);
	}

	@Override
	public long getLargeMaxRows() throws SQLException {
		return orgObject.getLargeMaxRows();
	}

	@Override
	public long getLargeUpdateCount() throws SQLException {
		return orgObject.getLargeUpdateCount();
	}

	@Override
	public void setLargeMaxRows(long max) throws SQLException {
		orgObject.setLargeMaxRows(max);
	}
}
