/*
 * Invocation handler behind a dynamic Connection proxy. It intercepts the calls that create
 * statements and close the connection, and reports each one to the shared BpmBase tracer. Every
 * other call is forwarded by reflection to the wrapped driver connection. Statement creation
 * follows one path: a start call to the tracer yields a trace handle, the real driver method runs,
 * and the tracer's end call decides what object is handed back. Failures in the start and end
 * tracer calls are only logged through SujiMainBase.
 */
package com.zentenia.bpmagent.jdbc.proxy;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

public class BpmProxyConnectionHandler implements InvocationHandler {

    protected final BpmBase bpm = BpmBase.instance;
    private Connection orgConn;

    public  BpmProxyConnectionHandler(Connection orgObj) {
        this.orgConn = orgObj;

    }

    /**
     * Dispatch is by method name alone, so every overload of createStatement, prepareStatement and
     * prepareCall takes the traced path. In every JDBC overload of the two SQL-taking families,
     * the first argument is the SQL text.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        String methodName = method.getName();

        if(methodName.equals("createStatement")){
            return this.createStatement(method, args);
        }
        else if(methodName.equals("prepareStatement")){
            return this.createPStatement(method, args);
        }
        else if(methodName.equals("close")){
            this.close();
            return null;
        }
        else if(methodName.equals("prepareCall")){
            return this.createCStatement(method, args);
        }

        // Forwarded calls unwrap InvocationTargetException so the caller sees the driver's own
        // exception, such as an SQLException, instead of the reflection wrapper.
        try {
            return method.invoke(this.orgConn, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    /**
     * Plain statements carry no SQL, so null goes to stmtCreated. If the tracer's start call
     * throws, tracedObj stays null and the statement is still created.
     */
    public Object createStatement(Method method, Object[] args) throws SQLException {

        Object tracedObj = null;

        try {
            tracedObj = this.bpm.stmtCreate(this.orgConn, true);
        }catch (Throwable t){
            SujiMainBase.error(t);
        }

        return this.stmtCreated(method, args, tracedObj, null);

    }

    public Object createPStatement(Method method, Object[] args) throws SQLException {

        Object tracedObj = null;
        Object sql = null;

        try {
            if(args != null){
                sql = args[0];
            }

            tracedObj = this.bpm.pstmtCreate(this.orgConn, true);
        }catch (Throwable t){
            SujiMainBase.error(t);
        }

        return this.stmtCreated(method, args, tracedObj, sql);

    }

    public Object createCStatement(Method method, Object[] args) throws SQLException {

        Object tracedObj = null;
        Object sql = null;
        try {

            if(args != null){
                sql = args[0];
            }
            tracedObj = this.bpm.cstmtCreate(this.orgConn, true);
        }catch (Throwable t){
            SujiMainBase.error(t);
        }

        return this.stmtCreated(method, args, tracedObj, sql);

    }

    /**
     * Runs the real factory method, then lets stmtCreateEnd decide which object the caller
     * receives; if that end call throws, the bare driver statement is returned. On driver failure
     * the cause is taken from getCause, then getTargetException, then the wrapper itself. That
     * cause is reported through endByException and rethrown as an SQLException, wrapping any other
     * type so callers only see the declared exception.
     */
    private Object stmtCreated(Method method, Object[] args, Object tracedObj, Object sql) throws SQLException {

        try {
            Object rtnStmt = method.invoke(this.orgConn, args);
            try {
                return this.bpm.stmtCreateEnd(tracedObj, this.orgConn, rtnStmt, sql, true);
            }catch (Throwable t){
                SujiMainBase.error(t);
            }
            return rtnStmt;
        }
        catch (InvocationTargetException e){
            Throwable cause = e.getCause();
            if(cause == null)
                cause = e.getTargetException();
            if(cause == null)
                cause = e;
            this.bpm.endByException(tracedObj, cause);

            if(cause instanceof SQLException){
                throw (SQLException) cause;
            }
            else{
                throw new SQLException(cause.getMessage(), cause);
            }
        }catch (Throwable t){

            this.bpm.endByException(tracedObj, t);
            throw new SQLException(t.getMessage(),t);
        }
    }

    /**
     * The tracer hears about the close before the driver connection is closed, and a tracer
     * failure is logged without preventing the real close.
     */
    private void close() throws SQLException {
        try {
            this.bpm.connectionClose(this.orgConn);
        }catch (Throwable t){
            SujiMainBase.error(t);
        }
        this.orgConn.close();
    }

    public Object getOrgObj() {
        return this.orgConn;
    }

    /**
     * Replacing the target redirects all later forwarded and traced calls to the new connection.
     */
    public void setOrgObj(Connection orgObj) {
        this.orgConn = orgObj;
    }

}
