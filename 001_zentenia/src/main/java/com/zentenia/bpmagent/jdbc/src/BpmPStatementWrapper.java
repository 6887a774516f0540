/*
 * Wraps a JDBC PreparedStatement so that its executions, batch additions and parameter bindings
 * are reported to the shared BpmBase tracer, while the wrapped driver statement does the real
 * work. Each execute-style method first asks the tracer for a trace object, then calls the driver,
 * then reports either normal completion or the thrown exception against that trace object. Tracer
 * failures at the start and at normal completion are logged through SujiMainBase.error and
 * swallowed, so they do not stop the statement from running. Each traced setter binds the value on
 * the driver first and only then records it with setPstmtParam, so a value the driver rejects is
 * never recorded.
 */
package com.zentenia.bpmagent.jdbc.src;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Extends the plain statement wrapper with the PreparedStatement methods, which run against an SQL
 * text already fixed when the driver statement was prepared; that is why every tracer start call
 * here passes null as its second argument instead of an SQL string.
 */
public class BpmPStatementWrapper extends BpmStatementWrapper implements PreparedStatement 
{
	/** オリジナルのPreparedStatementオブジェクト */
	protected final PreparedStatement orgObject;
	
	/** BPMコアオブジェクト */
	private final BpmBase bpm = BpmBase.instance;
	
	/**
	 * The same driver statement goes to the superclass and to orgObject, so the inherited
	 * Statement methods and the methods below act on one object.
	 */
	public BpmPStatementWrapper(PreparedStatement pstmt)
	{
		super(pstmt);
		this.orgObject = pstmt;
	}
	
	/**
	 * Returns whatever stmtExecuted gives back for the driver's result set; if that call throws,
	 * or returns something that is not a ResultSet so the cast fails, the error is logged and the
	 * driver's own result set is returned unchanged.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException 
	{
		// Stays null if stmtExecuteQuery throws, and the later completion or exception report then
		// receives null as its trace object.
		Object tracedObj = null;
		ResultSet orgRs = null;
		
		// 処理開始のトレース
		try { tracedObj = bpm.stmtExecuteQuery(orgObject, null); } 
		catch (Throwable t) { SujiMainBase.error(t); }
		
		// 処理本体
		try {
			orgRs = orgObject.executeQuery();			
		} catch (SQLException e) {
			// A driver SQLException is reported to the tracer and rethrown as the same object, so
			// callers still see the driver's SQLState and error code.
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			// Any other throwable from the driver, including an Error, is reported and then
			// wrapped in an SQLException that keeps it as the cause, because this method may only
			// declare SQLException.
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}

		// 処理終了のトレース
		try { 
			// Passes true along with the result set, while executeUpdate and execute pass false
			// with a null result, so the tracer is told which completions carry a result set.
			return (ResultSet)bpm.stmtExecuted(tracedObj, orgRs, true); 
		} catch (Throwable t) { 
			SujiMainBase.error(t); 
			// Falls back to the driver result set, so a caller still gets its rows even when the
			// tracer fails while reporting completion.
			return orgRs;
		}
	}

	/**
	 * Reports completion without the update count; only the driver's return value reaches the
	 * caller.
	 */
	@Override
	public int executeUpdate() throws SQLException {
		Object tracedObj = null;

		// 処理開始のトレース
		try { tracedObj = bpm.stmtExecuteUpdate(orgObject, null); } 
		catch (Throwable t) { SujiMainBase.error(t); }

		// 処理本体
		try {
			int rtn = orgObject.executeUpdate();
			// The completion report sits inside the outer try but has its own catch, so a tracer
			// failure here is only logged; it never reaches the outer handlers, where it would be
			// reported as a statement failure and rethrown.
			try { bpm.stmtExecuted(tracedObj, null, false); } 
			catch (Throwable t) { SujiMainBase.error(t); }
			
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
	 * Records null as the traced value; the SQL type is passed only to the driver.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			orgObject.setNull(parameterIndex, sqlType);
			// Recording happens only after the driver call returns, so when the driver throws, the
			// tracer does not hold a value that was never bound; a failure in setPstmtParam is
			// logged and the binding stays in place.
			try { bpm.setPstmtParam(orgObject, parameterIndex, null); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			// Setters report no exception to the tracer; driver SQLExceptions go to the caller as
			// they are.
			throw e;
		} catch (Throwable t) {
			// Non-SQL throwables are wrapped in an SQLException with the original as the cause, as
			// in the execute methods.
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			orgObject.setBoolean(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			orgObject.setByte(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			orgObject.setShort(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			orgObject.setInt(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			orgObject.setLong(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			orgObject.setFloat(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			orgObject.setDouble(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)	throws SQLException {
		try {
			orgObject.setBigDecimal(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			orgObject.setString(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			orgObject.setBytes(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			orgObject.setDate(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			orgObject.setTime(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		try {
			orgObject.setTimestamp(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * The stream object itself is recorded, not its contents; the length is passed only to the
	 * driver.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			orgObject.setAsciiStream(parameterIndex, x, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Traced the same way as the other stream setters: the stream object is recorded and the
	 * length is not.
	 */
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			orgObject.setUnicodeStream(parameterIndex, x, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			orgObject.setBinaryStream(parameterIndex, x, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Delegates only; the tracer is not told, so parameter values it recorded earlier are not
	 * removed by this call.
	 */
	@Override
	public void clearParameters() throws SQLException {
		orgObject.clearParameters();
	}

	/**
	 * The target SQL type goes only to the driver; the tracer receives just the parameter index
	 * and the value.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		try {
			orgObject.setObject(parameterIndex, x, targetSqlType);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x)	throws SQLException {
		try {
			orgObject.setObject(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Follows the same start, run and report sequence as executeUpdate, and reports completion
	 * with a null result even when the driver returns true because a result set is available.
	 */
	@Override
	public boolean execute() throws SQLException {
		Object tracedObj = null;
		
		// 処理開始のトレース
		try { tracedObj = bpm.stmtExecute(orgObject, null); } 
		catch (Throwable t) { SujiMainBase.error(t); }
						
		// 処理本体
		try {
			boolean rtn = orgObject.execute();
			// Reported before returning, in the same guarded way as in executeUpdate, so a tracer
			// failure cannot turn a successful execute into an exception.
			try { bpm.stmtExecuted(tracedObj, null, false); } 
			catch (Throwable t) { SujiMainBase.error(t); }
			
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
	 * Unlike the execute methods, completion and failure are reported through end and
	 * endByException, with the trace object obtained from stmtAddBatch.
	 */
	@Override
	public void addBatch() throws SQLException {
		Object tracedObj = null;
		
		// 処理開始のトレース
		try { tracedObj = bpm.stmtAddBatch(orgObject, null); } 
		catch (Throwable t) { SujiMainBase.error(t); }
		
		// 処理本体
		try {
			orgObject.addBatch();
			// Both trailing arguments are null, so the end report carries nothing beyond the trace
			// object.
			try { bpm.end(tracedObj, null, null); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			bpm.endByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.endByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, int length)
			throws SQLException {
		try {
			orgObject.setCharacterStream(parameterIndex, x, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			orgObject.setRef(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			orgObject.setBlob(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			orgObject.setClob(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			orgObject.setArray(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Plain delegation with no tracing; the same holds for getParameterMetaData.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return orgObject.getMetaData();
	}

	/**
	 * The Calendar is passed only to the driver, so the recorded value is the Date object exactly
	 * as the caller supplied it.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		try {
			orgObject.setDate(parameterIndex, x, cal);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * As with setDate, the Calendar goes only to the driver and just the Time value is recorded.
	 */
	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		try {
			orgObject.setTime(parameterIndex, x, cal);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		try {
			orgObject.setTimestamp(parameterIndex, x, cal);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Records null, as the two-argument setNull does; the type name is passed only to the driver.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		try {
			orgObject.setNull(parameterIndex, sqlType, typeName);
			try { bpm.setPstmtParam(orgObject, parameterIndex, null); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		try {
			orgObject.setURL(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return orgObject.getParameterMetaData();
	}

	/**
	 * Delegates without calling setPstmtParam, so a RowId bound here does not appear among the
	 * recorded parameter values.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		orgObject.setRowId(parameterIndex, x);
	}

	/**
	 * The national-character variant is recorded with the same setPstmtParam call as setString, so
	 * the tracer receives only the value.
	 */
	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		try {
			orgObject.setNString(parameterIndex, value);
			try { bpm.setPstmtParam(orgObject, parameterIndex, value); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		try {
			orgObject.setNCharacterStream(parameterIndex, value, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, value); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			orgObject.setNClob(parameterIndex, value);
			try { bpm.setPstmtParam(orgObject, parameterIndex, value); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * The Reader itself is recorded, not the characters it supplies; the length goes only to the
	 * driver.
	 */
	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			orgObject.setClob(parameterIndex, reader, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, reader); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		try {
			orgObject.setBlob(parameterIndex, inputStream, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, inputStream); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			orgObject.setNClob(parameterIndex, reader, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, reader); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		try {
			orgObject.setSQLXML(parameterIndex, xmlObject);
			try { bpm.setPstmtParam(orgObject, parameterIndex, xmlObject); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * Both the target type and the scale or length value reach only the driver.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		try {
			orgObject.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		try {
			orgObject.setAsciiStream(parameterIndex, x, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x,	long length) throws SQLException {
		try {
			orgObject.setBinaryStream(parameterIndex, x, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		try {
			orgObject.setCharacterStream(parameterIndex, x, length);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * This overload has no length argument; the stream is forwarded as is and recorded as the
	 * stream object.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			orgObject.setAsciiStream(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			orgObject.setBinaryStream(parameterIndex, x);
			try { bpm.setPstmtParam(orgObject, parameterIndex, x); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		try {
			orgObject.setCharacterStream(parameterIndex, reader);
			try { bpm.setPstmtParam(orgObject, parameterIndex, reader); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		try {
			orgObject.setNCharacterStream(parameterIndex, value);
			try { bpm.setPstmtParam(orgObject, parameterIndex, value); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			orgObject.setClob(parameterIndex, reader);
			try { bpm.setPstmtParam(orgObject, parameterIndex, reader); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * The InputStream is recorded as an object; its bytes are not read by this wrapper.
	 */
	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		try {
			orgObject.setBlob(parameterIndex, inputStream);
			try { bpm.setPstmtParam(orgObject, parameterIndex, inputStream); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	/**
	 * The last of the Reader-based setters, traced in the same way: the driver binds the value
	 * first, then the Reader object is recorded.
	 */
	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			orgObject.setNClob(parameterIndex, reader);
			try { bpm.setPstmtParam(orgObject, parameterIndex, reader); } 
			catch (Throwable t) { SujiMainBase.error(t); }
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

}
