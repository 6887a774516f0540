/*
 * Callable statements get the prepared-statement handler's behaviour unchanged, because this
 * subclass adds nothing but passing the statement up.
 */
package com.zentenia.bpmagent.jdbc.proxy;

import java.sql.CallableStatement;

public class BpmProxyCStatementHandler extends BpmProxyPStatementHandler {

    public BpmProxyCStatementHandler (CallableStatement orgStmt) {
        super(orgStmt);
    }

}
