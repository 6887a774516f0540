/*
 * Wraps a JDBC DataSource so that each connection it hands out is obtained under the BpmBase
 * tracer: dataSourceGetConnection opens a record, the wrapped data source supplies the connection,
 * and poolGetConnectionEnd closes the record and returns what the caller receives. Tracer failures
 * are logged through SujiMainBase.error, while data source failures go to endByException and
 * surface as SQLException. The remaining methods forward unchanged.
 */
package com.zentenia.bpmagent.jdbc.src;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class BpmDataSourceWrapper implements DataSource {
    protected final DataSource orgObject;
    /**
     * Read from BpmBase.instance once, when the wrapper is constructed.
     */
    private final BpmBase bpm = BpmBase.instance;

    public BpmDataSourceWrapper(DataSource ds) {
        orgObject = ds;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return orgObject.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        orgObject.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        orgObject.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return orgObject.getLoginTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return orgObject.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return orgObject.isWrapperFor(iface);
    }

    /**
     * If poolGetConnectionEnd throws, or returns something that is not a Connection, the caller
     * gets the data source's own connection unchanged.
     */
    @Override
    public Connection getConnection() throws SQLException {
        Connection orgConn = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.dataSourceGetConnection();
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgConn = orgObject.getConnection();
            // expected not to fail, runs within the original result.
            try {
                return (Connection) bpm.poolGetConnectionEnd(tracedObj, orgConn, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgConn;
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
     * The credentials reach only the wrapped data source; the tracer is given no username, so both
     * overloads are traced identically.
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        Connection orgConn = null;
        Object tracedObj = null;
        // may rarely fail.
        try {
            tracedObj = bpm.dataSourceGetConnection();
        }
        catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            orgConn = orgObject.getConnection(username, password);
            // expected not to fail, runs within the original result.
            try {
                return (Connection) bpm.poolGetConnectionEnd(tracedObj, orgConn, true);
            }
            catch (Throwable t) {
                SujiMainBase.error(t);
                return orgConn;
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
     * Forwarded; a data source without a parent logger throws SQLFeatureNotSupportedException
     * straight through.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return orgObject.getParentLogger();
    }
}
