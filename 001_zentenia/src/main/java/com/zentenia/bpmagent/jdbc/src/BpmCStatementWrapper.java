/*
 * Implements CallableStatement by forwarding each call to a wrapped driver statement, while
 * inheriting prepared-statement behaviour from BpmPStatementWrapper, which receives the same
 * object in the constructor. Every method declared here passes its arguments unchanged to
 * orgObject and returns exactly what that call returns. None of them catches anything, so any
 * SQLException or runtime exception from the driver reaches the caller untouched. Getter results
 * such as Blob, Clob, Reader or RowId are handed back as the driver produced them, without being
 * wrapped by this class. The usual JDBC order of registering out parameters, executing and then
 * reading them is enforced by the driver, not here.
 */
package com.zentenia.bpmagent.jdbc.src;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/*
 * CallableStatement 래퍼: 모든 CallableStatement 호출을 원본 객체에 그대로 위임한다.
 */
public class BpmCStatementWrapper extends BpmPStatementWrapper implements
		CallableStatement {

	/**
	 * Holds the wrapped statement with its CallableStatement type, so out-parameter and
	 * named-parameter methods can be called without a cast. It is final and assigned once in the
	 * constructor, so every delegating method below talks to the same driver object for the
	 * wrapper's whole life.
	 */
	protected final CallableStatement orgObject;

	/**
	 * This constructor does no null check. If cstmt is null, the field stays null and the first
	 * delegating call here throws NullPointerException, unless the superclass constructor rejects
	 * the value first.
	 */
	public BpmCStatementWrapper(CallableStatement cstmt) {
		// Java requires the super call to come first. Handing cstmt to it gives the superclass the
		// same driver object that orgObject will hold, rather than a different statement.
		super(cstmt);
		orgObject = cstmt;
	}

	/**
	 * Registration must happen before the statement is executed. Indexes are 1-based in JDBC, so
	 * the first placeholder in {call p(?, ?)} is index 1. This wrapper keeps no record of
	 * registered types, so a later getter with a mismatching type is reported only by the driver.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		orgObject.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * The scale overload is meant for NUMERIC and DECIMAL out parameters and tells the driver how
	 * many digits follow the decimal point. For example, scale 2 fits a value read back as 12.34.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
			throws SQLException {
		orgObject.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * Reports on the last out-parameter getter executed on orgObject. Because every getter in this
	 * class forwards to that same object, calling getInt(1) and then wasNull() answers for
	 * parameter 1. A primitive getter returns 0 or false for SQL NULL, so this call is the way to
	 * tell the two apart.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return orgObject.wasNull();
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		return orgObject.getString(parameterIndex);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return orgObject.getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		return orgObject.getByte(parameterIndex);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		return orgObject.getShort(parameterIndex);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		return orgObject.getInt(parameterIndex);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		return orgObject.getLong(parameterIndex);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		return orgObject.getFloat(parameterIndex);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		return orgObject.getDouble(parameterIndex);
	}

	/**
	 * This overload is still forwarded because the interface declares it, and the annotation
	 * mirrors the interface's deprecation. Callers wanting the full stored precision can use the
	 * one-argument getBigDecimal below.
	 */
	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		return orgObject.getBigDecimal(parameterIndex, scale);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return orgObject.getBytes(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		return orgObject.getDate(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		return orgObject.getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return orgObject.getTimestamp(parameterIndex);
	}

	/**
	 * The driver chooses the Java type from the registered SQL type, so the runtime class of the
	 * result depends on the earlier registerOutParameter call for this index.
	 */
	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		return orgObject.getObject(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return orgObject.getBigDecimal(parameterIndex);
	}

	/**
	 * The type map is passed through as given. This class neither merges it with any
	 * connection-level map nor copies it.
	 */
	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map)
			throws SQLException {
		return orgObject.getObject(parameterIndex, map);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		return orgObject.getRef(parameterIndex);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		return orgObject.getBlob(parameterIndex);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		return orgObject.getClob(parameterIndex);
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		return orgObject.getArray(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return orgObject.getDate(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return orgObject.getTime(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		return orgObject.getTimestamp(parameterIndex, cal);
	}

	/**
	 * The typeName overload names a user-defined or REF type for the driver, since sqlType alone
	 * cannot describe such parameters.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType,
			String typeName) throws SQLException {
		orgObject.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * Named variants forward the name as a plain string. Resolving it to a procedure parameter,
	 * and deciding whether names and indexes may be mixed on one statement, is left to the driver.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType)
			throws SQLException {
		orgObject.registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			int scale) throws SQLException {
		orgObject.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			String typeName) throws SQLException {
		orgObject.registerOutParameter(parameterName, sqlType, typeName);
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		return orgObject.getURL(parameterIndex);
	}

	/**
	 * Setters by name only store an input value on orgObject. The value takes effect when the
	 * statement is executed.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		orgObject.setURL(parameterName, val);
	}

	/**
	 * setNull needs the SQL type because a null carries no Java type from which the driver could
	 * infer one.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		orgObject.setNull(parameterName, sqlType);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		orgObject.setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		orgObject.setByte(parameterName, x);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		orgObject.setShort(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		orgObject.setInt(parameterName, x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		orgObject.setLong(parameterName, x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		orgObject.setFloat(parameterName, x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		orgObject.setDouble(parameterName, x);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		orgObject.setBigDecimal(parameterName, x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		orgObject.setString(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		orgObject.setBytes(parameterName, x);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		orgObject.setDate(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		orgObject.setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		orgObject.setTimestamp(parameterName, x);
	}

	/**
	 * Both the int and long length overloads of the stream setters exist because the interface
	 * declares both. Java picks between them by argument type, so setAsciiStream("p", in, 10)
	 * lands here and setAsciiStream("p", in, 10L) lands in the long version further down.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length)
			throws SQLException {
		orgObject.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length)
			throws SQLException {
		orgObject.setBinaryStream(parameterName, x, length);
	}

	/**
	 * Under JDBC the scale argument applies only when the target type is DECIMAL or NUMERIC, and
	 * it is ignored for other target types.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		orgObject.setObject(parameterName, x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		orgObject.setObject(parameterName, x, targetSqlType);
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		orgObject.setObject(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			int length) throws SQLException {
		orgObject.setCharacterStream(parameterName, reader, length);
	}

	/**
	 * The Calendar supplies the time zone used to build the database value. Without it the driver
	 * uses the JVM default zone, so the same Date can be stored differently on machines set to
	 * different zones.
	 */
	@Override
	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		orgObject.setDate(parameterName, x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal)
			throws SQLException {
		orgObject.setTime(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
			throws SQLException {
		orgObject.setTimestamp(parameterName, x, cal);
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName)
			throws SQLException {
		orgObject.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * Name-based getters read out parameters by name. They go to the same orgObject as the index
	 * getters, so wasNull afterwards reflects whichever getter ran last.
	 */
	@Override
	public String getString(String parameterName) throws SQLException {
		return orgObject.getString(parameterName);
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		return orgObject.getBoolean(parameterName);
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		return orgObject.getByte(parameterName);
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		return orgObject.getShort(parameterName);
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		return orgObject.getInt(parameterName);
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		return orgObject.getLong(parameterName);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		return orgObject.getFloat(parameterName);
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		return orgObject.getDouble(parameterName);
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		return orgObject.getBytes(parameterName);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		return orgObject.getDate(parameterName);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		return orgObject.getTime(parameterName);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return orgObject.getTimestamp(parameterName);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		return orgObject.getObject(parameterName);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return orgObject.getBigDecimal(parameterName);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map)
			throws SQLException {
		return orgObject.getObject(parameterName, map);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		return orgObject.getRef(parameterName);
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		return orgObject.getBlob(parameterName);
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		return orgObject.getClob(parameterName);
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		return orgObject.getArray(parameterName);
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return orgObject.getDate(parameterName, cal);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return orgObject.getTime(parameterName, cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		return orgObject.getTimestamp(parameterName, cal);
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		return orgObject.getURL(parameterName);
	}

	/**
	 * Support for RowId varies by database. When the driver does not support it, its exception
	 * passes straight through this method.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		return orgObject.getRowId(parameterIndex);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		return orgObject.getRowId(parameterName);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		orgObject.setRowId(parameterName, x);
	}

	/**
	 * N-prefixed methods carry national character data. The wrapper does no conversion between
	 * String and national types, so the driver decides how the value is encoded.
	 */
	@Override
	public void setNString(String parameterName, String value)
			throws SQLException {
		orgObject.setNString(parameterName, value);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value,
			long length) throws SQLException {
		orgObject.setNCharacterStream(parameterName, value, length);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		orgObject.setNClob(parameterName, value);
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length)
			throws SQLException {
		orgObject.setClob(parameterName, reader, length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream,
			long length) throws SQLException {
		orgObject.setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length)
			throws SQLException {
		orgObject.setNClob(parameterName, reader, length);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		return orgObject.getNClob(parameterIndex);
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		return orgObject.getNClob(parameterName);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
		orgObject.setSQLXML(parameterName, xmlObject);
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return orgObject.getSQLXML(parameterIndex);
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return orgObject.getSQLXML(parameterName);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return orgObject.getNString(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		return orgObject.getNString(parameterName);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return orgObject.getNCharacterStream(parameterIndex);
	}

	@Override
	public Reader getNCharacterStream(String parameterName)
			throws SQLException {
		return orgObject.getNCharacterStream(parameterName);
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return orgObject.getCharacterStream(parameterIndex);
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		return orgObject.getCharacterStream(parameterName);
	}

	/**
	 * These setters take an existing LOB object, unlike the InputStream and Reader overloads,
	 * which leave the driver to build the LOB from streamed data.
	 */
	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		orgObject.setBlob(parameterName, x);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		orgObject.setClob(parameterName, x);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length)
			throws SQLException {
		orgObject.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x,
			long length) throws SQLException {
		orgObject.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			long length) throws SQLException {
		orgObject.setCharacterStream(parameterName, reader, length);
	}

	/**
	 * Stream setters without a length let the driver read until the end of the stream, so the
	 * stream must remain readable until execution. The length versions above instead bound how
	 * many bytes or characters are taken.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x)
			throws SQLException {
		orgObject.setAsciiStream(parameterName, x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x)
			throws SQLException {
		orgObject.setBinaryStream(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader)
			throws SQLException {
		orgObject.setCharacterStream(parameterName, reader);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value)
			throws SQLException {
		orgObject.setNCharacterStream(parameterName, value);
	}

	@Override
	public void setClob(String parameterName, Reader reader)
			throws SQLException {
		orgObject.setClob(parameterName, reader);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream)
			throws SQLException {
		orgObject.setBlob(parameterName, inputStream);
	}

	@Override
	public void setNClob(String parameterName, Reader reader)
			throws SQLException {
		orgObject.setNClob(parameterName, reader);
	}

	/**
	 * T is fixed by the Class argument, so getObject(1, Long.class) returns a Long without a cast.
	 * Whether a given conversion is supported, and the exception raised when it is not, both come
	 * from the driver.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type)
			throws SQLException {
		return orgObject.getObject(parameterIndex, type);
	}

	/**
	 * Follows the same conversion rules as the index form, with the parameter looked up by name
	 * instead of position.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type)
			throws SQLException {
		return orgObject.getObject(parameterName, type);
	}

}
