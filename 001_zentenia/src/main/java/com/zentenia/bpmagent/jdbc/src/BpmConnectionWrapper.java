/*
 * Wraps a driver's JDBC Connection so that statement creation, commit() and rollback() are
 * reported to the shared BpmBase.instance tracer, while the remaining methods forward straight to
 * the wrapped connection. Each traced method runs in three steps: a begin call on the tracer that
 * returns a tracking object, the real driver call, and an end call that receives that object. If
 * the driver call fails, endByException receives the tracking object and the failure instead.
 * Errors thrown by the begin or end calls are logged through SujiMainBase.error and swallowed, so
 * tracing never stops the database work from running. close() notifies the tracer before closing
 * the driver connection.
 */
package com.zentenia.bpmagent.jdbc.src;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Implements every Connection method explicitly, and each one either forwards to orgObject or
 * wraps the call in the tracing steps; the class keeps no state beyond its two fields.
 */
public class BpmConnectionWrapper implements Connection {
    /**
     * The driver connection that all calls end up on; it is protected, so a subclass calling it
     * directly skips the tracing done here.
     */
    protected final Connection orgObject;
    /**
     * Captured from the static BpmBase.instance once, when this wrapper is constructed, so a later
     * reassignment of that static is not seen by the begin and end calls; the failure paths below
     * read BpmBase.instance afresh instead.
     */
    private final BpmBase bpm = BpmBase.instance;

    /**
     * Nothing checks org for null here, so a null only shows up as a NullPointerException in the
     * first method that touches orgObject.
     */
    public BpmConnectionWrapper(Connection org) {
        orgObject = org;
    }

    /**
     * Answered by the driver alone, which knows nothing of this wrapper, so
     * unwrap(BpmConnectionWrapper.class) gets the driver's answer, not this object.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return orgObject.unwrap(iface);
    }

    /**
     * Likewise reflects only what the driver reports about itself, so
     * isWrapperFor(BpmConnectionWrapper.class) does not account for this wrapper.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return orgObject.isWrapperFor(iface);
    }

    /**
     * Traced creation: stmtCreate opens a record, the driver builds the statement, and
     * stmtCreateEnd closes the record and supplies the object the caller gets back. For example,
     * if stmtCreate throws, the error is logged, tracedObj stays null, the driver is still called,
     * and null is handed to stmtCreateEnd. A plain Statement has no SQL text yet, so null goes in
     * the sql slot.
     */
    @Override
    public Statement createStatement() throws SQLException {
        Statement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            // On failure the assignment never happens, leaving tracedObj null for both the end
            // call and endByException.
            tracedObj = bpm.stmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            // A failure from the driver here skips the inner block and lands in one of the two
            // outer catches.
            orgStmt = orgObject.createStatement();
            // expected not to fail, runs within the original result.
            try {
                // The tracer's result is cast to Statement; if it returns anything else, the
                // ClassCastException is caught just below like any other tracer failure.
                return (Statement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, null, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                // Falls back to the statement the driver created, unchanged, so a tracer failure
                // never costs the caller its statement.
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            // Reports the driver's failure with tracedObj as it stands, null included, then
            // rethrows the same exception object, so its SQLState, vendor code and chain reach the
            // caller untouched.
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            // A non-SQL throwable from the driver, such as an IllegalStateException with message
            // "x", reaches the caller as an SQLException with message "x" and the original as its
            // cause, matching the method's declared exception.
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Same steps as createStatement, but the record is opened with pstmtCreate and the SQL text is
     * passed on to stmtCreateEnd.
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.pstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareStatement(sql);
            // expected not to fail, runs within the original result.
            try {
                // The same sql string given to the driver is passed on, so the tracer receives
                // exactly the text that was prepared.
                return (PreparedStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Stored-procedure form of the same steps: cstmtCreate opens the record and the end result
     * must be castable to CallableStatement, or the driver's own statement is returned.
     */
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        CallableStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.cstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareCall(sql);
            // expected not to fail, runs within the original result.
            try {
                return (CallableStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Only translates SQL text and creates no statement, so it is forwarded without tracing.
     */
    @Override
    public String nativeSQL(String sql) throws SQLException {
        return orgObject.nativeSQL(sql);
    }

    /**
     * Auto-commit changes are not reported to the tracer, and commits the driver performs on its
     * own in auto-commit mode never pass through commit() below.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        orgObject.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return orgObject.getAutoCommit();
    }

    /**
     * Traced regardless of auto-commit mode: connectionCommit is called first even when
     * auto-commit is on, and if the driver then throws SQLException for that, the record is closed
     * through endByException.
     */
    @Override
    public void commit() throws SQLException {
        Object tracedObj = null;
        // may rarely fail.
        try {
            // Takes no arguments, so unlike stmtCreate the tracer receives no reference to this
            // connection when the record opens.
            tracedObj = bpm.connectionCommit();
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgObject.commit();
            // expected not to fail, runs within the original result.
            try {
                // Closes the record with null for both extra arguments, since commit yields no
                // result object.
                bpm.end(tracedObj, null, null);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            // Driver commit failures are reported against the record opened by connectionCommit
            // before being rethrown unchanged.
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Mirrors commit(): connectionRollback opens the record, and end or endByException closes it.
     */
    @Override
    public void rollback() throws SQLException {
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.connectionRollback();
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgObject.rollback();
            // expected not to fail, runs within the original result.
            try {
                bpm.end(tracedObj, null, null);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * The tracer is told first, with the driver connection rather than this wrapper, and its
     * failure is only logged; the driver close then runs either way, and exceptions from it
     * propagate unwrapped without reaching endByException.
     */
    @Override
    public void close() throws SQLException {
        try {
            bpm.connectionClose(orgObject);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        orgObject.close();
    }

    /**
     * No closed flag is kept here; the answer always comes from the driver, so it turns true once
     * close() has reached orgObject.close().
     */
    @Override
    public boolean isClosed() throws SQLException {
        return orgObject.isClosed();
    }

    /**
     * Returns the driver's metadata object, whose getConnection() leads back to the driver
     * connection rather than to this wrapper, so statements created from there skip the tracing
     * above.
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return orgObject.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        orgObject.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return orgObject.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        orgObject.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return orgObject.getCatalog();
    }

    /**
     * The level is forwarded without checking; the driver decides which Connection.TRANSACTION_
     * values it accepts.
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        orgObject.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return orgObject.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return orgObject.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        orgObject.clearWarnings();
    }

    /**
     * The result-set type and concurrency only reach the driver; stmtCreate and stmtCreateEnd get
     * the same arguments as in the no-argument form, so the tracer cannot tell the overloads
     * apart.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        Statement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.stmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.createStatement(resultSetType, resultSetConcurrency);
            // expected not to fail, runs within the original result.
            try {
                return (Statement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, null, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * As with the createStatement overloads, resultSetType and resultSetConcurrency go only to the
     * driver, and the tracer sees just the sql.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        PreparedStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.pstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareStatement(sql, resultSetType, resultSetConcurrency);
            // expected not to fail, runs within the original result.
            try {
                return (PreparedStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Callable form of the previous method; the extra options are again passed to the driver only.
     */
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        CallableStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.cstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareCall(sql, resultSetType, resultSetConcurrency);
            // expected not to fail, runs within the original result.
            try {
                return (CallableStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * The type map comes from the driver as it holds it; the wrapper keeps no copy of its own.
     */
    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return orgObject.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        orgObject.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        orgObject.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return orgObject.getHoldability();
    }

    /**
     * Savepoint calls are forwarded without tracing, so only whole-transaction commit() and
     * rollback() are reported.
     */
    @Override
    public Savepoint setSavepoint() throws SQLException {
        return orgObject.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return orgObject.setSavepoint(name);
    }

    /**
     * Rolling back to a savepoint goes straight to the driver and opens no record, unlike
     * rollback() with no argument.
     */
    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        orgObject.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        orgObject.releaseSavepoint(savepoint);
    }

    /**
     * Holdability joins the other result-set options in reaching only the driver; tracing is
     * identical to createStatement().
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        Statement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.stmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
            // expected not to fail, runs within the original result.
            try {
                return (Statement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, null, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Four-argument form; the tracer again receives only the sql, as in prepareStatement(String).
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        PreparedStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.pstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            // expected not to fail, runs within the original result.
            try {
                return (PreparedStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Holdability and the other options reach only the driver; the record is opened with
     * cstmtCreate as in prepareCall(String).
     */
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        CallableStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.cstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            // expected not to fail, runs within the original result.
            try {
                return (CallableStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        PreparedStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.pstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareStatement(sql, autoGeneratedKeys);
            // expected not to fail, runs within the original result.
            try {
                return (PreparedStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * The column index array is handed to the driver as given and never reaches the tracer.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        PreparedStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.pstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareStatement(sql, columnIndexes);
            // expected not to fail, runs within the original result.
            try {
                return (PreparedStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Column names likewise reach only the driver; tracing follows prepareStatement(String).
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        PreparedStatement orgStmt = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.pstmtCreate(orgObject, true);
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgStmt = orgObject.prepareStatement(sql, columnNames);
            // expected not to fail, runs within the original result.
            try {
                return (PreparedStatement) bpm.stmtCreateEnd(tracedObj, orgObject, orgStmt, sql, true);
            }
            catch(Throwable t) {
                SujiMainBase.error(t);
                return orgStmt;
            }
        }
        // unexpected exception, rethrow.
        catch (SQLException e) {
            BpmBase.instance.endByException(tracedObj, e);
            throw e;
        }
        // weird throwable, wrap with SQLException.
        catch (Throwable t) {
            BpmBase.instance.endByException(tracedObj,  t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * LOB and other value factories create no statement and are forwarded without tracing.
     */
    @Override
    public Clob createClob() throws SQLException {
        return orgObject.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return orgObject.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return orgObject.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return orgObject.createSQLXML();
    }

    /**
     * The timeout, in seconds, is passed to the driver unchanged and the check opens no record.
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        return orgObject.isValid(timeout);
    }

    /**
     * Declared to throw only SQLClientInfoException, so a driver failure here reaches the caller
     * with its failed-property details intact.
     */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        orgObject.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        orgObject.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return orgObject.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return orgObject.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return orgObject.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return orgObject.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        orgObject.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return orgObject.getSchema();
    }

    /**
     * abort is forwarded without notifying the tracer, unlike close().
     */
    @Override
    public void abort(Executor executor) throws SQLException {
        orgObject.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        orgObject.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return orgObject.getNetworkTimeout();
    }

}
