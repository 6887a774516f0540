/*
 * Invocation handler behind a dynamic Statement proxy: execution, batching, result retrieval and
 * close are intercepted and reported to the shared BpmBase tracer, and all other calls are
 * forwarded by reflection to the wrapped statement. Each traced call follows the same sequence: a
 * start call on the tracer returns a trace handle, the driver call runs through method.invoke, and
 * then an end call gets that handle, or an exception call does if the driver failed. executeQuery,
 * executeUpdate, execute and executeBatch share the executed method for the last two steps. Start
 * and end tracer failures are only logged.
 */
package com.zentenia.bpmagent.jdbc.proxy;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BpmProxyStatementHandler implements InvocationHandler {

    protected final BpmBase bpm = BpmBase.instance;
    /**
     * Protected so subclasses can reach the wrapped statement; every intercepted and forwarded
     * call targets it.
     */
    protected Statement orgStmt;

    public BpmProxyStatementHandler(Statement orgStmt) {
        this.orgStmt = orgStmt;
    }

    /**
     * Matching is on name only, so every overload of a name shares one traced path.
     * executeLargeUpdate routes to executeUpdate and is traced as an update, with its long result
     * passing through unchanged as an Object.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        String methodName = method.getName();

        if (methodName.equals("executeQuery")) {
            return this.executeQuery(method, args);
        }
        else if (methodName.equals("executeUpdate")) {
            return this.executeUpdate(method, args);
        }
        else if(methodName.equals("execute")){
            return this.execute(method, args);
        }
        else if(methodName.equals("close")){
            this.close();
            return null;
        }
        else if(methodName.equals("addBatch")){
            return this.addBatch(method, args);
        }
        else if(methodName.equals("executeBatch")){
            return this.executeBatch(method, args);
        }
        else if(methodName.equals("executeLargeUpdate")){
            return this.executeUpdate(method, args);
        }
        else if(methodName.equals("getResultSet")){
            return this.getResultSet(method, args);
        }
        else if(methodName.equals("getMoreResults")){
            return this.getMoreResults(method, args);
        }

        // Unwrapping the InvocationTargetException lets the driver's own exception reach the
        // caller rather than the reflection wrapper.
        try {
            return method.invoke(this.orgStmt, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    public Object getOrgObj() {
        return this.orgStmt;
    }

    public void setOrgObj(Statement orgStmt) {
        this.orgStmt = orgStmt;
    }

    /**
     * Only a ResultSet result is handed to the tracer, and the tracer's return value then replaces
     * it. The Boolean from execute, the count from executeUpdate and the array from executeBatch
     * are reported with null and false and returned unchanged. If stmtExecuted throws, the plain
     * driver result is returned. Driver failures take the cause from getCause, then
     * getTargetException, then the wrapper, go to stmtExecutedByException, and surface as an
     * SQLException.
     */
    private Object executed(Method method, Object[] args, Object tracedObj) throws SQLException {
        try {
            Object rtnObj = method.invoke(this.orgStmt, args);
            try {
                if (rtnObj instanceof ResultSet) {
                    return this.bpm.stmtExecuted(tracedObj, rtnObj, true);
                } else {
                    this.bpm.stmtExecuted(tracedObj, null, false);
                }
            } catch (Throwable t) {
                SujiMainBase.error(t);
            }
            return rtnObj;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause == null)
                cause = e.getTargetException();
            if (cause == null)
                cause = e;
            this.bpm.stmtExecutedByException(tracedObj, cause);

            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            } else {
                throw new SQLException(cause.getMessage(), cause);
            }
        } catch (Throwable t) {
            this.bpm.stmtExecutedByException(tracedObj, t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * The SQL is the first argument when one exists. For example, executeQuery("SELECT 1") traces
     * the text SELECT 1, while a no-argument call arrives with args null and traces null.
     */
    private Object executeQuery(Method method, Object[] args) throws SQLException {

        Object tracedObj = null;

        try {
            Object sql = null;
            if (args != null) {
                sql = args[0];
            }
            tracedObj = this.bpm.stmtExecuteQuery(this.orgStmt, sql);
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }

        return this.executed(method, args, tracedObj);

    }

    /**
     * Serves executeUpdate and executeLargeUpdate alike; both pass the SQL text, if any, to
     * stmtExecuteUpdate before execution.
     */
    private Object executeUpdate(Method method, Object[] args) throws SQLException {

        Object tracedObj = null;

        try {
            Object sql = null;
            if (args != null) {
                sql = args[0];
            }
            tracedObj = this.bpm.stmtExecuteUpdate(this.orgStmt, sql);
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }

        return this.executed(method, args, tracedObj);

    }

    /**
     * The tracer is told before the statement is closed, and a tracer failure is logged without
     * skipping the driver close.
     */
    private void close() throws SQLException {
        try {
            this.bpm.stmtClose(this.orgStmt);
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }
        this.orgStmt.close();
    }

    /**
     * The driver returns a Boolean here, so executed reports no result set even when true signals
     * one. Such a result set is traced only if the caller then fetches it through getResultSet.
     */
    private Object execute(Method method, Object[] args) throws SQLException {
        Object tracedObj = null;

        try {
            Object sql = null;
            if (args != null) {
                sql = args[0];
            }
            tracedObj = this.bpm.stmtExecute(this.orgStmt, sql);
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }

        return this.executed(method, args, tracedObj);
    }

    /**
     * stmtGetResultSetEnd receives the driver's result, which is null when there is no current
     * result set, and its return value is what the caller gets. If that call throws, the raw
     * result is returned instead. Failures go to endByException rather than
     * stmtExecutedByException.
     */
    private Object getResultSet(Method method, Object[] args) throws SQLException{
        Object tracedObj = null;
        try {
            tracedObj = this.bpm.stmtGetResultSet(this.orgStmt);
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }

        try {
            Object rtnRs = method.invoke(this.orgStmt, args);
            try {
                return this.bpm.stmtGetResultSetEnd(tracedObj, rtnRs, true);
            } catch (Throwable t) {
                SujiMainBase.error(t);
            }
            return rtnRs;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause == null)
                cause = e.getTargetException();
            if (cause == null)
                cause = e;
            this.bpm.endByException(tracedObj, cause);

            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            } else {
                throw new SQLException(cause.getMessage(), cause);
            }
        } catch (Throwable t) {
            this.bpm.endByException(tracedObj, t);
            throw new SQLException(t.getMessage(), t);

        }
    }

    /**
     * The Boolean from the driver is returned untouched, and the tracer's end call gets no result.
     * Any following result set is traced only when fetched with getResultSet.
     */
    private Object getMoreResults(Method method, Object[] args) throws SQLException{
        Object tracedObj = null;
        try {
            tracedObj = this.bpm.stmtGetMoreResults1(this.orgStmt);
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {

            Object rtnRs = method.invoke(this.orgStmt, args);
            try {
                this.bpm.end(tracedObj, null, null);
            } catch (Throwable t) {
                SujiMainBase.error(t);
            }
            return rtnRs;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause == null)
                cause = e.getTargetException();
            if (cause == null)
                cause = e;
            this.bpm.endByException(tracedObj, cause);

            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            } else {
                throw new SQLException(cause.getMessage(), cause);
            }

        } catch (Throwable t) {
            this.bpm.endByException(tracedObj, t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * The SQL text, when given, is recorded at stmtAddBatch time. The void method yields null from
     * method.invoke, and that null is returned.
     */
    private Object addBatch(Method method, Object[] args) throws SQLException{
        Object tracedObj = null;
        try {
            Object sql = null;
            if (args != null) {
                sql = args[0];
            }
            tracedObj = this.bpm.stmtAddBatch(this.orgStmt, sql);
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }
        try {
            Object rtn = method.invoke(this.orgStmt, args);
            try {
                this.bpm.end(tracedObj, null, null);
            } catch (Throwable t) {
                SujiMainBase.error(t);
            }
            return rtn;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause == null)
                cause = e.getTargetException();
            if (cause == null)
                cause = e;
            this.bpm.endByException(tracedObj, cause);

            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            } else {
                throw new SQLException(cause.getMessage(), cause);
            }
        } catch (Throwable t) {
            this.bpm.endByException(tracedObj, t);
            throw new SQLException(t.getMessage(), t);
        }

    }

    /**
     * No SQL is passed at start, and the int array result goes through the non-ResultSet branch of
     * executed.
     */
    private  Object executeBatch(Method method, Object[] args) throws SQLException{

        Object tracedObj = null;
        try {
            tracedObj = this.bpm.stmtExecuteBatch(this.orgStmt);
        } catch (Throwable t) {
            SujiMainBase.error(t);
        }

        return executed(method, args, tracedObj);
    }



}
