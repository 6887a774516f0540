/*
 * Wraps a JDBC ResultSet so that cursor moves made through next and previous, and the close call,
 * are reported to the shared BpmBase instance. Each other ResultSet method passes its arguments
 * and result straight through to the wrapped object. A traced move first calls bpm.resultSetFetch
 * and keeps the object it returns. It then runs the real cursor move and hands that object to
 * bpm.end on success or to bpm.endByException on failure. Failures thrown by the start hook or by
 * bpm.end are passed to SujiMainBase.error, so they never change the value the caller receives.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Acts as a drop-in ResultSet, so callers cannot tell it from the driver's object except through
 * the timing hooks. Only next, previous and close add work; every other method, including the
 * other cursor moves such as first, last, absolute and relative, reaches the driver with no hook
 * call.
 */
public class BpmResultSetWrapper implements ResultSet {
	
	/**
	 * The driver's result set that every method delegates to. It is final, so one wrapper always
	 * fronts the same result set, and it is protected so subclasses can reach it directly.
	 */
	protected final ResultSet orgObject;
	/**
	 * Read from the static BpmBase.instance once, when the wrapper is built, and used for every
	 * hook call afterwards. Later changes to that static field do not reach wrappers that already
	 * exist.
	 */
	private final BpmBase bpm = BpmBase.instance;
	
	/**
	 * The result set is stored as given. Every method dereferences it, so passing null would only
	 * fail later, with a NullPointerException on the first call.
	 */
	public BpmResultSetWrapper( ResultSet rs ) {
		this.orgObject = rs;
	}
	
	/**
	 * The call goes to the wrapped result set alone, so this wrapper class itself takes no part in
	 * the unwrap or isWrapperFor answer.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return orgObject.unwrap(iface);
	}
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return orgObject.isWrapperFor(iface);
	}
	/**
	 * Traced forward move. It takes three steps in a fixed order: open a trace with
	 * resultSetFetch, advance the driver's cursor, and close the trace with end or endByException.
	 * The boolean from the driver is returned unchanged, so false still signals that the rows are
	 * exhausted.
	 */
	public boolean next() throws SQLException {
		// Starts as null and stays null if resultSetFetch throws. In that case the null is still
		// passed to end or endByException below.
		Object tracedObj = null;
		// The start hook is guarded on its own, so a failure in it never stops the row fetch from
		// running.
		try {
			tracedObj = bpm.resultSetFetch(orgObject);
		} catch( Throwable t) {
			SujiMainBase.error(t);
		}
		
		try {
			// The real cursor move runs after the start hook, so whatever resultSetFetch records
			// comes before the driver does any work for this row.
			boolean rtn = orgObject.next();
			// bpm.end runs only after next returned normally. Its failures are caught here, inside
			// the outer try, so the outer catch blocks do not treat a failure of the hook as a
			// failure of the fetch.
			try {
				// The two null arguments go to end unchanged. The boolean result of the fetch is
				// not passed to the hook.
				bpm.end(tracedObj, null, null);
			} catch( Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch( SQLException e) {
			bpm.endByException(tracedObj, e);
			throw e;
		} catch( Throwable t) {
			bpm.endByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}
	/**
	 * Reports the close to the hook first, while the driver's result set is still open, and only
	 * then closes it.
	 */
	public void close() throws SQLException {
		// A failure in resultSetClose is caught and passed to SujiMainBase.error, so the real
		// close below still runs and resources are released.
		try {
			bpm.resultSetClose(orgObject);
		} catch( Throwable t) {
			SujiMainBase.error(t);
		}
		// Outside any try, so a SQLException from the driver's close reaches the caller unchanged.
		orgObject.close();
	}
	/**
	 * wasNull refers to the last getter called on the wrapped object. Since each getter delegates,
	 * the two stay in step.
	 */
	public boolean wasNull() throws SQLException {
		return orgObject.wasNull();
	}
	/**
	 * Column getters by index go straight to the driver. They add no tracing and read the row that
	 * the last traced or untraced cursor move selected.
	 */
	public String getString(int columnIndex) throws SQLException {
		return orgObject.getString(columnIndex);
	}
	public boolean getBoolean(int columnIndex) throws SQLException {
		return orgObject.getBoolean(columnIndex);
	}
	public byte getByte(int columnIndex) throws SQLException {
		return orgObject.getByte(columnIndex);
	}
	public short getShort(int columnIndex) throws SQLException {
		return orgObject.getShort(columnIndex);
	}
	public int getInt(int columnIndex) throws SQLException {
		return orgObject.getInt(columnIndex);
	}
	public long getLong(int columnIndex) throws SQLException {
		return orgObject.getLong(columnIndex);
	}
	public float getFloat(int columnIndex) throws SQLException {
		return orgObject.getFloat(columnIndex);
	}
	public double getDouble(int columnIndex) throws SQLException {
		return orgObject.getDouble(columnIndex);
	}
	/**
	 * The scale overload is deprecated in ResultSet. It is kept here only because the interface
	 * still declares it.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return orgObject.getBigDecimal(columnIndex, scale);
	}
	public byte[] getBytes(int columnIndex) throws SQLException {
		return orgObject.getBytes(columnIndex);
	}
	public Date getDate(int columnIndex) throws SQLException {
		return orgObject.getDate(columnIndex);
	}
	public Time getTime(int columnIndex) throws SQLException {
		return orgObject.getTime(columnIndex);
	}
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return orgObject.getTimestamp(columnIndex);
	}
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return orgObject.getAsciiStream(columnIndex);
	}
	/**
	 * The annotation is needed because getUnicodeStream is deprecated in ResultSet, and the method
	 * must still be implemented to satisfy the interface.
	 */
	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return orgObject.getUnicodeStream(columnIndex);
	}
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return orgObject.getBinaryStream(columnIndex);
	}
	/**
	 * Getters by column label mirror the index getters above. The driver resolves the label, as in
	 * findColumn, so an unknown label raises the driver's SQLException.
	 */
	public String getString(String columnLabel) throws SQLException {
		return orgObject.getString(columnLabel);
	}
	public boolean getBoolean(String columnLabel) throws SQLException {
		return orgObject.getBoolean(columnLabel);
	}
	public byte getByte(String columnLabel) throws SQLException {
		return orgObject.getByte(columnLabel);
	}
	public short getShort(String columnLabel) throws SQLException {
		return orgObject.getShort(columnLabel);
	}
	public int getInt(String columnLabel) throws SQLException {
		return orgObject.getInt(columnLabel);
	}
	public long getLong(String columnLabel) throws SQLException {
		return orgObject.getLong(columnLabel);
	}
	public float getFloat(String columnLabel) throws SQLException {
		return orgObject.getFloat(columnLabel);
	}
	public double getDouble(String columnLabel) throws SQLException {
		return orgObject.getDouble(columnLabel);
	}
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return orgObject.getBigDecimal(columnLabel, scale);
	}
	public byte[] getBytes(String columnLabel) throws SQLException {
		return orgObject.getBytes(columnLabel);
	}
	public Date getDate(String columnLabel) throws SQLException {
		return orgObject.getDate(columnLabel);
	}
	public Time getTime(String columnLabel) throws SQLException {
		return orgObject.getTime(columnLabel);
	}
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return orgObject.getTimestamp(columnLabel);
	}
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return orgObject.getAsciiStream(columnLabel);
	}
	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return orgObject.getUnicodeStream(columnLabel);
	}
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return orgObject.getBinaryStream(columnLabel);
	}
	/**
	 * Warnings, cursor name and metadata come from the driver's object. The metadata is not
	 * wrapped, so calls on it are not traced.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return orgObject.getWarnings();
	}
	public void clearWarnings() throws SQLException {
		orgObject.clearWarnings();
	}
	public String getCursorName() throws SQLException {
		return orgObject.getCursorName();
	}
	public ResultSetMetaData getMetaData() throws SQLException {
		return orgObject.getMetaData();
	}
	/**
	 * getObject returns whatever Java type the driver maps the column to. This wrapper applies no
	 * conversion of its own.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		return orgObject.getObject(columnIndex);
	}
	public Object getObject(String columnLabel) throws SQLException {
		return orgObject.getObject(columnLabel);
	}
	public int findColumn(String columnLabel) throws SQLException {
		return orgObject.findColumn(columnLabel);
	}
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return orgObject.getCharacterStream(columnIndex);
	}
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return orgObject.getCharacterStream(columnLabel);
	}
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return orgObject.getBigDecimal(columnIndex);
	}
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return orgObject.getBigDecimal(columnLabel);
	}
	/**
	 * Position queries and absolute cursor moves reach the driver without hooks. A row selected
	 * with first, last, absolute or relative is therefore not reported to resultSetFetch, even
	 * though it changes the current row.
	 */
	public boolean isBeforeFirst() throws SQLException {
		return orgObject.isBeforeFirst();
	}
	public boolean isAfterLast() throws SQLException {
		return orgObject.isAfterLast();
	}
	public boolean isFirst() throws SQLException {
		return orgObject.isFirst();
	}
	public boolean isLast() throws SQLException {
		return orgObject.isLast();
	}
	public void beforeFirst() throws SQLException {
		orgObject.beforeFirst();
	}
	public void afterLast() throws SQLException {
		orgObject.afterLast();
	}
	public boolean first() throws SQLException {
		return orgObject.first();
	}
	public boolean last() throws SQLException {
		return orgObject.last();
	}
	public int getRow() throws SQLException {
		return orgObject.getRow();
	}
	/**
	 * A negative row counts back from the last row, and relative(0) keeps the current row. Neither
	 * call is traced, whatever the argument.
	 */
	public boolean absolute(int row) throws SQLException {
		return orgObject.absolute(row);
	}
	public boolean relative(int rows) throws SQLException {
		return orgObject.relative(rows);
	}
	/**
	 * Traced backward move, using the same pattern and the same resultSetFetch hook as next. The
	 * hook therefore receives the same call for both directions and cannot tell them apart from
	 * its arguments.
	 */
	public boolean previous() throws SQLException {
		// Stays null if the start hook fails, as in next.
		Object tracedObj = null;
		try {
			tracedObj = bpm.resultSetFetch(orgObject);
		} catch( Throwable t) {
			SujiMainBase.error(t);
		}
		
		try {
			// On a forward-only result set the driver may throw here. That SQLException goes
			// through endByException before it is rethrown.
			boolean rtn = orgObject.previous();
			try {
				// bpm.end failures are contained here so that a successful backward move still
				// returns its boolean.
				bpm.end(tracedObj, null, null);
			} catch( Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch( SQLException e) {
			// Rethrown unchanged, as in next, to keep the driver's diagnostic fields.
			bpm.endByException(tracedObj, e);
			throw e;
		} catch( Throwable t) {
			// Non-SQL throwables are wrapped with their message and cause, as in next.
			bpm.endByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}
	/**
	 * Fetch direction and size are hints passed straight to the driver. The wrapper keeps no copy,
	 * so the getters always report the driver's current values.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		orgObject.setFetchDirection(direction);
	}
	public int getFetchDirection() throws SQLException {
		return orgObject.getFetchDirection();
	}
	public void setFetchSize(int rows) throws SQLException {
		orgObject.setFetchSize(rows);
	}
	public int getFetchSize() throws SQLException {
		return orgObject.getFetchSize();
	}
	public int getType() throws SQLException {
		return orgObject.getType();
	}
	public int getConcurrency() throws SQLException {
		return orgObject.getConcurrency();
	}
	/**
	 * The row status checks report what the driver detected. Updates made through this wrapper go
	 * to the same object, so those updates are reflected here.
	 */
	public boolean rowUpdated() throws SQLException {
		return orgObject.rowUpdated();
	}
	public boolean rowInserted() throws SQLException {
		return orgObject.rowInserted();
	}
	public boolean rowDeleted() throws SQLException {
		return orgObject.rowDeleted();
	}
	/**
	 * Index-based update methods change only the driver's copy of the current row, or of the
	 * insert row. Nothing reaches the database until updateRow or insertRow is called.
	 */
	public void updateNull(int columnIndex) throws SQLException {
		orgObject.updateNull(columnIndex);
	}
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		orgObject.updateBoolean(columnIndex, x);
	}
	public void updateByte(int columnIndex, byte x) throws SQLException {
		orgObject.updateByte(columnIndex, x);
	}
	public void updateShort(int columnIndex, short x) throws SQLException {
		orgObject.updateShort(columnIndex, x);
	}
	public void updateInt(int columnIndex, int x) throws SQLException {
		orgObject.updateInt(columnIndex, x);
	}
	public void updateLong(int columnIndex, long x) throws SQLException {
		orgObject.updateLong(columnIndex, x);
	}
	public void updateFloat(int columnIndex, float x) throws SQLException {
		orgObject.updateFloat(columnIndex, x);
	}
	public void updateDouble(int columnIndex, double x) throws SQLException {
		orgObject.updateDouble(columnIndex, x);
	}
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		orgObject.updateBigDecimal(columnIndex, x);
	}
	public void updateString(int columnIndex, String x) throws SQLException {
		orgObject.updateString(columnIndex, x);
	}
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		orgObject.updateBytes(columnIndex, x);
	}
	public void updateDate(int columnIndex, Date x) throws SQLException {
		orgObject.updateDate(columnIndex, x);
	}
	public void updateTime(int columnIndex, Time x) throws SQLException {
		orgObject.updateTime(columnIndex, x);
	}
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		orgObject.updateTimestamp(columnIndex, x);
	}
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		orgObject.updateAsciiStream(columnIndex, x, length);
	}
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		orgObject.updateBinaryStream(columnIndex, x, length);
	}
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		orgObject.updateCharacterStream(columnIndex, x, length);
	}
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		orgObject.updateObject(columnIndex, x, scaleOrLength);
	}
	public void updateObject(int columnIndex, Object x) throws SQLException {
		orgObject.updateObject(columnIndex, x);
	}
	/**
	 * Label-based update methods match the index ones above. The driver resolves the label, and
	 * these calls have no tracing.
	 */
	public void updateNull(String columnLabel) throws SQLException {
		orgObject.updateNull(columnLabel);
	}
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		orgObject.updateBoolean(columnLabel, x);
	}
	public void updateByte(String columnLabel, byte x) throws SQLException {
		orgObject.updateByte(columnLabel, x);
	}
	public void updateShort(String columnLabel, short x) throws SQLException {
		orgObject.updateShort(columnLabel, x);
	}
	public void updateInt(String columnLabel, int x) throws SQLException {
		orgObject.updateInt(columnLabel, x);
	}
	public void updateLong(String columnLabel, long x) throws SQLException {
		orgObject.updateLong(columnLabel, x);
	}
	public void updateFloat(String columnLabel, float x) throws SQLException {
		orgObject.updateFloat(columnLabel, x);
	}
	public void updateDouble(String columnLabel, double x) throws SQLException {
		orgObject.updateDouble(columnLabel, x);
	}
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		orgObject.updateBigDecimal(columnLabel, x);
	}
	public void updateString(String columnLabel, String x) throws SQLException {
		orgObject.updateString(columnLabel, x);
	}
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		orgObject.updateBytes(columnLabel, x);
	}
	public void updateDate(String columnLabel, Date x) throws SQLException {
		orgObject.updateDate(columnLabel, x);
	}
	public void updateTime(String columnLabel, Time x) throws SQLException {
		orgObject.updateTime(columnLabel, x);
	}
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		orgObject.updateTimestamp(columnLabel, x);
	}
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		orgObject.updateAsciiStream(columnLabel, x, length);
	}
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		orgObject.updateBinaryStream(columnLabel, x, length);
	}
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		orgObject.updateCharacterStream(columnLabel, reader, length);
	}
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		orgObject.updateObject(columnLabel, x, scaleOrLength);
	}
	public void updateObject(String columnLabel, Object x) throws SQLException {
		orgObject.updateObject(columnLabel, x);
	}
	/**
	 * Row write, refresh and navigation operations go directly to the driver. None of them calls
	 * the BpmBase hooks, so their timing is not recorded by this class.
	 */
	public void insertRow() throws SQLException {
		orgObject.insertRow();
	}
	public void updateRow() throws SQLException {
		orgObject.updateRow();
	}
	public void deleteRow() throws SQLException {
		orgObject.deleteRow();
	}
	public void refreshRow() throws SQLException {
		orgObject.refreshRow();
	}
	public void cancelRowUpdates() throws SQLException {
		orgObject.cancelRowUpdates();
	}
	/**
	 * After moveToInsertRow, update calls fill the insert row until insertRow or moveToCurrentRow
	 * is called. That state lives only in the driver's object.
	 */
	public void moveToInsertRow() throws SQLException {
		orgObject.moveToInsertRow();
	}
	public void moveToCurrentRow() throws SQLException {
		orgObject.moveToCurrentRow();
	}
	/**
	 * Returns the driver's own Statement object, not a wrapper, so work done through the returned
	 * statement bypasses this class.
	 */
	public Statement getStatement() throws SQLException {
		return orgObject.getStatement();
	}
	/**
	 * The type map is passed to the driver as given. The driver uses it to map user-defined SQL
	 * types for this single call.
	 */
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return orgObject.getObject(columnIndex, map);
	}
	public Ref getRef(int columnIndex) throws SQLException {
		return orgObject.getRef(columnIndex);
	}
	/**
	 * Blob, Clob and Array objects come straight from the driver. Whether they remain usable after
	 * the row moves or the result set closes depends on the driver.
	 */
	public Blob getBlob(int columnIndex) throws SQLException {
		return orgObject.getBlob(columnIndex);
	}
	public Clob getClob(int columnIndex) throws SQLException {
		return orgObject.getClob(columnIndex);
	}
	public Array getArray(int columnIndex) throws SQLException {
		return orgObject.getArray(columnIndex);
	}
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return orgObject.getObject(columnLabel, map);
	}
	public Ref getRef(String columnLabel) throws SQLException {
		return orgObject.getRef(columnLabel);
	}
	public Blob getBlob(String columnLabel) throws SQLException {
		return orgObject.getBlob(columnLabel);
	}
	public Clob getClob(String columnLabel) throws SQLException {
		return orgObject.getClob(columnLabel);
	}
	public Array getArray(String columnLabel) throws SQLException {
		return orgObject.getArray(columnLabel);
	}
	/**
	 * The Calendar overloads let the driver interpret stored values in the calendar's time zone.
	 * The wrapper passes the calendar through untouched.
	 */
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return orgObject.getDate(columnIndex, cal);
	}
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return orgObject.getDate(columnLabel, cal);
	}
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return orgObject.getTime(columnIndex, cal);
	}
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return orgObject.getTime(columnLabel, cal);
	}
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return orgObject.getTimestamp(columnIndex, cal);
	}
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return orgObject.getTimestamp(columnLabel, cal);
	}
	/**
	 * A value that the driver cannot turn into a URL raises the driver's SQLException.
	 */
	public URL getURL(int columnIndex) throws SQLException {
		return orgObject.getURL(columnIndex);
	}
	public URL getURL(String columnLabel) throws SQLException {
		return orgObject.getURL(columnLabel);
	}
	/**
	 * Updates for Ref, Blob, Clob and Array objects are staged in the driver's current row, like
	 * the scalar updates above.
	 */
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		orgObject.updateRef(columnIndex, x);
	}
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		orgObject.updateRef(columnLabel, x);
	}
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		orgObject.updateBlob(columnIndex, x);
	}
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		orgObject.updateBlob(columnLabel, x);
	}
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		orgObject.updateClob(columnIndex, x);
	}
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		orgObject.updateClob(columnLabel, x);
	}
	public void updateArray(int columnIndex, Array x) throws SQLException {
		orgObject.updateArray(columnIndex, x);
	}
	public void updateArray(String columnLabel, Array x) throws SQLException {
		orgObject.updateArray(columnLabel, x);
	}
	/**
	 * RowId values and updates go to the driver. Whether they are supported depends on the
	 * database.
	 */
	public RowId getRowId(int columnIndex) throws SQLException {
		return orgObject.getRowId(columnIndex);
	}
	public RowId getRowId(String columnLabel) throws SQLException {
		return orgObject.getRowId(columnLabel);
	}
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		orgObject.updateRowId(columnIndex, x);
	}
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		orgObject.updateRowId(columnLabel, x);
	}
	public int getHoldability() throws SQLException {
		return orgObject.getHoldability();
	}
	/**
	 * Reflects the driver's state. After close has run, it reports the driver's closed flag,
	 * because close always reaches orgObject.close once the hook step has finished.
	 */
	public boolean isClosed() throws SQLException {
		return orgObject.isClosed();
	}
	/**
	 * National character string and NClob updates are staged in the current row, like the other
	 * update methods.
	 */
	public void updateNString(int columnIndex, String nString) throws SQLException {
		orgObject.updateNString(columnIndex, nString);
	}
	public void updateNString(String columnLabel, String nString) throws SQLException {
		orgObject.updateNString(columnLabel, nString);
	}
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		orgObject.updateNClob(columnIndex, nClob);
	}
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		orgObject.updateNClob(columnLabel, nClob);
	}
	public NClob getNClob(int columnIndex) throws SQLException {
		return orgObject.getNClob(columnIndex);
	}
	public NClob getNClob(String columnLabel) throws SQLException {
		return orgObject.getNClob(columnLabel);
	}
	/**
	 * SQLXML objects are the driver's own. The wrapper neither reads them nor frees them.
	 */
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return orgObject.getSQLXML(columnIndex);
	}
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return orgObject.getSQLXML(columnLabel);
	}
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		orgObject.updateSQLXML(columnIndex, xmlObject);
	}
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		orgObject.updateSQLXML(columnLabel, xmlObject);
	}
	public String getNString(int columnIndex) throws SQLException {
		return orgObject.getNString(columnIndex);
	}
	public String getNString(String columnLabel) throws SQLException {
		return orgObject.getNString(columnLabel);
	}
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return orgObject.getNCharacterStream(columnIndex);
	}
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return orgObject.getNCharacterStream(columnLabel);
	}
	/**
	 * The long-length stream updates are JDBC 4 overloads. The length is passed as given, and the
	 * driver reads the stream when the row is written.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		orgObject.updateNCharacterStream(columnIndex, x, length);
	}
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		orgObject.updateNCharacterStream(columnLabel, reader, length);
	}
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		orgObject.updateAsciiStream(columnIndex, x, length);
	}
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		orgObject.updateBinaryStream(columnIndex, x, length);
	}
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		orgObject.updateCharacterStream(columnIndex, x, length);
	}
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		orgObject.updateAsciiStream(columnLabel, x, length);
	}
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		orgObject.updateBinaryStream(columnLabel, x, length);
	}
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		orgObject.updateCharacterStream(columnLabel, reader, length);
	}
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		orgObject.updateBlob(columnIndex, inputStream, length);
	}
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		orgObject.updateBlob(columnLabel, inputStream, length);
	}
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		orgObject.updateClob(columnIndex, reader, length);
	}
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		orgObject.updateClob(columnLabel, reader, length);
	}
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		orgObject.updateNClob(columnIndex, reader, length);
	}
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		orgObject.updateNClob(columnLabel, reader, length);
	}
	/**
	 * The stream updates without a length let the driver read until the end of the stream. The
	 * caller must keep the stream open until updateRow or insertRow is called.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		orgObject.updateNCharacterStream(columnIndex, x);
	}
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		orgObject.updateNCharacterStream(columnLabel, reader);
	}
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		orgObject.updateAsciiStream(columnIndex, x);
	}
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		orgObject.updateBinaryStream(columnIndex, x);
	}
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		orgObject.updateCharacterStream(columnIndex, x);
	}
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		orgObject.updateAsciiStream(columnLabel, x);
	}
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		orgObject.updateBinaryStream(columnLabel, x);
	}
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		orgObject.updateCharacterStream(columnLabel, reader);
	}
	/**
	 * The stream-based Blob, Clob and NClob updates follow the same rule: the driver takes the
	 * data from the stream, not from the wrapper.
	 */
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		orgObject.updateBlob(columnIndex, inputStream);
	}
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		orgObject.updateBlob(columnLabel, inputStream);
	}
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		orgObject.updateClob(columnIndex, reader);
	}
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		orgObject.updateClob(columnLabel, reader);
	}
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		orgObject.updateNClob(columnIndex, reader);
	}
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		orgObject.updateNClob(columnLabel, reader);
	}
	/**
	 * Typed getObject asks the driver to convert the column to the requested class. A conversion
	 * it does not support raises the driver's SQLException.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return orgObject.getObject(columnIndex, type);
	}
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return orgObject.getObject(columnLabel, type);
	}

}
