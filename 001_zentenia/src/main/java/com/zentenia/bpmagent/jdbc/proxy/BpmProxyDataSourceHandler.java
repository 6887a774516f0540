/*
 * An InvocationHandler for a DataSource proxy. Every method except getConnection goes straight to
 * orgDs by reflection. getConnection is bracketed by the shared BpmBase instance: a trace is
 * started before the driver call, endByException is called if the driver fails, and
 * poolGetConnectionEnd is called on success. The value poolGetConnectionEnd returns is what the
 * caller receives in place of the driver's connection.
 */
package com.zentenia.bpmagent.jdbc.proxy;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Forwards everything to the wrapped DataSource and traces only getConnection, as
 * BpmDataSourceWrapper does. A tracing failure is logged and never prevents getting a connection.
 */
public class BpmProxyDataSourceHandler implements InvocationHandler {

    protected final BpmBase bpm = BpmBase.instance;
    protected final DataSource orgDs;

    public BpmProxyDataSourceHandler(DataSource orgDs) {
        this.orgDs = orgDs;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (!method.getName().equals("getConnection")) {
            try {
                return method.invoke(this.orgDs, args);
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the DataSource threw in InvocationTargetException;
                // rethrowing the cause lets callers see the original exception type rather than
                // the reflection wrapper.
                throw e.getCause() != null ? e.getCause() : e;
            }
        }

        // Stays null if starting the trace throws, and that null is what endByException and
        // poolGetConnectionEnd then receive.
        Object tracedObj = null;
        try {
            tracedObj = this.bpm.dataSourceGetConnection();
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }
        Object orgConn;
        try {
            orgConn = method.invoke(this.orgDs, args);
        } catch (InvocationTargetException e) {
            // The trace is ended with the driver's own failure before it is rethrown, so a failed
            // getConnection is still recorded.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            this.bpm.endByException(tracedObj, cause);
            if (cause instanceof SQLException)
                throw cause;
            // Any other cause, runtime errors included, reaches the caller as an SQLException with
            // the original attached as its cause.
            throw new SQLException(cause.getMessage(), cause);
        } catch (Throwable t) {
            // Covers failures of the reflective call itself, such as IllegalAccessException, which
            // are not wrapped in InvocationTargetException.
            this.bpm.endByException(tracedObj, t);
            throw new SQLException(t.getMessage(), t);
        }
        // The caller gets what poolGetConnectionEnd returns, or the driver's connection if that
        // step fails.
        try {
            return this.bpm.poolGetConnectionEnd(tracedObj, orgConn, true);
        } catch (Throwable t) {
            SujiMainBase.error(t);
            return orgConn;
        }
    }
}
