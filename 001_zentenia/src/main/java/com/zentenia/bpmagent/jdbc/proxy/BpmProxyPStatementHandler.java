package com.zentenia.bpmagent.jdbc.proxy;

import com.zentenia.suji.SujiMainBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;

/**
 * Traces a PreparedStatement proxy as BpmPStatementWrapper does: parameter setters record their
 * value after the driver accepted it, and the execute, batch and result calls are traced as on
 * a Statement (without arguments the SQL is the prepared one).
 */
public class BpmProxyPStatementHandler extends BpmProxyStatementHandler {

    public BpmProxyPStatementHandler(PreparedStatement orgStmt) {
        super(orgStmt);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();

        // setXxx(int parameterIndex, value, ...); setNull records a null value.
        if (methodName.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
            Object rtn;
            try {
                rtn = method.invoke(this.orgStmt, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() != null ? e.getCause() : e;
            }
            try {
                this.bpm.setPstmtParam(this.orgStmt, (Integer) args[0], methodName.equals("setNull") ? null : args[1]);
            } catch (Throwable t) {
                SujiMainBase.error(t);
            }
            return rtn;
        }
        return super.invoke(proxy, method, args);
    }
}
