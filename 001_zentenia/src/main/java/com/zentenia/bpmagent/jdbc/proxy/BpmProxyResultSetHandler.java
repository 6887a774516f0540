/*
 * Invocation handler behind a dynamic ResultSet proxy that traces cursor movement by next and
 * previous and reports close to the shared BpmBase tracer. All other calls, including absolute,
 * first and the getters, go straight to the wrapped result set untraced. Each traced move opens a
 * handle with resultSetFetch, performs the real move, and closes the handle with end, or with
 * endByException on failure.
 */
package com.zentenia.bpmagent.jdbc.proxy;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BpmProxyResultSetHandler implements InvocationHandler {


    private final BpmBase bpm = BpmBase.instance;
    private ResultSet orgRs;

    public BpmProxyResultSetHandler(ResultSet orgRs) {
        this.orgRs = orgRs;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        String methodName = method.getName();

        if(methodName.equals("next")){
            return this.next();
        }
        else if(methodName.equals("close")){
            this.close();
            return null;
        }
        else if(methodName.equals("previous")){return this.previous(); }

        try {
            return method.invoke(this.orgRs, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    public Object getOrgObj() {
        return this.orgRs;
    }

    public void setOrgObj(ResultSet orgRs) {
        this.orgRs = orgRs;
    }

    /**
     * A failed resultSetFetch leaves tracedObj null, but the cursor still moves. An SQLException
     * from the driver is rethrown as is, while any other throwable is reported and wrapped in an
     * SQLException.
     */
    private boolean next() throws SQLException {

        Object tracedObj = null;

        try {
            tracedObj = this.bpm.resultSetFetch(this.orgRs);

        }catch (Throwable t){
            SujiMainBase.error(t);
        }

        try{
            boolean rtn = this.orgRs.next();
            try {
                this.bpm.end(tracedObj, null, null);
            }catch (Throwable t){
                SujiMainBase.error(t);
            }
            return rtn;
        }
        catch (SQLException e){
            this.bpm.endByException(tracedObj, e);
            throw e;
        }catch (Throwable t){
            this.bpm.endByException(tracedObj, t);
            throw new SQLException(t.getMessage(), t);
        }
    }

    /**
     * Same shape as next; the returned boolean is the driver's answer unchanged, false when the
     * cursor moves before the first row.
     */
    private boolean previous() throws SQLException{
        Object tracedObj = null;
        try {
            tracedObj = this.bpm.resultSetFetch(this.orgRs);

        }catch (Throwable t){
            SujiMainBase.error(t);
        }

        try {
            boolean rtn = this.orgRs.previous();
            try {
                this.bpm.end(tracedObj, null, null);
            }catch (Throwable t){
                SujiMainBase.error(t);
            }
            return rtn;

        }catch (SQLException e){
            this.bpm.endByException(tracedObj, e);
            throw e;
        }catch (Throwable t){
            this.bpm.endByException(tracedObj, t);
            throw new SQLException(t.getMessage(), t);
        }

    }

    /**
     * Tracer notification comes first, and its failure is logged without skipping the driver
     * close.
     */
    private void close() throws SQLException {
        try {
            this.bpm.resultSetClose(this.orgRs);
        }catch (Throwable t){
            SujiMainBase.error(t);
        }
        this.orgRs.close();
    }

}
