/*
 * Meter for pooled JDBC connections, kept as a single instance created by init. It reports -1 from
 * its counters until the first connection is registered, and turns an unclosed connection record
 * into an unclosedJdbcConn issue. init must run before instance is read, because instance stays
 * null until then.
 */
package com.zentenia.bpmagent.jdbc;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.suji.LogUtil;

import java.sql.Connection;

public class PoolConnResMeter extends AbstractConnResMeter {

    public static PoolConnResMeter instance = null;
    
    /**
     * A second call keeps the existing instance and only logs, so the meter is never replaced once
     * created.
     */
    public static void init(Logger logger) {
        if (instance != null) {
            LogUtil.shouldNotHappen(logger);
            return;
        }
        instance = new PoolConnResMeter(logger);
    }

    private PoolConnResMeter(Logger logger) {
        super(logger);
    }
    
    /**
     * Set to true by the first addResource and never reset in this class; until then getCount and
     * getNumMaxConn return -1 instead of the base class values.
     */
    private boolean enable = false;
    
    @Override
    public ConnObjInfo addResource(Connection conn, boolean callStack) {
        // start trace 되면
        enable = true;
        return super.addResource(conn, callStack);
    }
    
    @Override
    public int getCount() {
        if (! enable)
            return -1;
        else
            return super.getCount();
    }
    
    @Override
    public int getNumMaxConn(boolean reset) {
        if (! enable)
            return -1;
        else
            return super.getNumMaxConn(reset);
    }
    
    private final String BRAINZ_PKG_PREFIX = "com.zentenia";

    @Override
    protected void sendIssue(ConnObjInfo info) {
        Bpm bpm = Bpm.instance;
        if (bpm.exceededIssueLimit()) {
            return;
        }

        // The stored stack is filtered with the agent package prefix and the configured depth
        // limit, and the connection URL is carried in the message field.
        GPB.Issue.Builder issue = GPB.Issue.newBuilder()
                .setId(bpm.ig2.newId())
                .setOccurredAt(System.currentTimeMillis())
                .setType(GPB.IssueType.unclosedJdbcConn)
                .setStacktrace(StringUtil.getFilteredStack(info.stack, BRAINZ_PKG_PREFIX, AgentConfig.getConfig().stackDepthLimit))
                .setClassName(StringUtil.getString(info.className))
                .setMsg(info.url);
        
        Tracer2.Application cAppName = info.crAppName;
        if (cAppName != null) {
            issue.setAppName(cAppName.toString());
            long cTxId = info.crTrId;
            // The transaction id is added only when it is positive and the application is
            // resolved; for example, crTrId 0 leaves the issue with an app name but no trId.
            if (cTxId > 0 && cAppName.isResolved()) {
                issue.setTrId(cTxId);
            }
        }

        bpm.onIssue(issue);
    }
}
