/*
 * Tracks open JDBC result sets as references tied to the base meter's reference queue, and reports
 * leaked ones as unclosedJdbcResultSet issues. init creates the single instance, and instance is
 * null until it runs. addResource wraps a result set and records the call stack and the statement
 * that produced it. The get and remove overrides only narrow the base result to ResultSetObjInfo.
 * onLeak checks the config switch and then builds the issue from the stored record.
 */
package com.zentenia.bpmagent.jdbc;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.suji.LogUtil;

import java.lang.ref.ReferenceQueue;

public class ResultSetResMeter extends ResourceMeter<Object> {

	public static void init(Logger logger) {
		if (instance != null) {
			LogUtil.shouldNotHappen(logger);
			return;
		}
		instance = new ResultSetResMeter(logger);
	}

	private ResultSetResMeter(Logger logger) {
		super(logger);
	}
	
	public static ResultSetResMeter instance = null;

    /**
     * There is one record per result set. ResultSetHandler.doFetch reads tracedData from it to
     * decide between updating an existing trace and starting a new fetch trace.
     */
    public static class ResultSetObjInfo extends ResourceMeter.ResourceReference<Object> implements Tracer2.DetailInfo {

        public ResultSetObjInfo(Object rsSet, ReferenceQueue<Object> queue) {
            super(rsSet, queue);
            this.className = rsSet.getClass().getName();
            // The id is taken from the superclass hashCode of this wrapper, not from the result
            // set object.
            this.id = super.hashCode();
            this.crTime = System.currentTimeMillis();
            // crTrId starts at 0 and crAppName stays null, so an issue gets neither value unless
            // they are assigned later.
            this.crTrId = 0;
        }
        
        private static final Type infoType = Tracer2.DetailInfo.Type.JDBCRsInfo;

        @Override
        public Type getInfoType() {
            return infoType;
        }

        public int id;
        private Object className;

        public long crTrId;
        public Tracer2.Application crAppName;
        public long crTime;
        public Throwable stack; // 리소스 등록 시점의 호출 스택
        public StmtResMeter.StmtObjInfo stmtInfo;
        public Object tracedData = null;
    }

    public ResultSetObjInfo addResource(Object rsSet, StmtResMeter.StmtObjInfo stmtInfo) {
        if (rsSet == null) {
            return null;
        }

        // Stack and statement are filled only when still null, so a record that already has them
        // keeps its values. A null result skips both steps and is returned as is.
        ResultSetObjInfo rsSetInfo = (ResultSetObjInfo) super.addResource(new ResultSetObjInfo(rsSet, refQueue));

        if (rsSetInfo != null) {
            if (rsSetInfo.stack == null) {
                // This Throwable is never thrown. It only captures the registering call stack,
                // which sendIssue later filters into the issue.
                rsSetInfo.stack = new Throwable("Zenius CallTrace");
            }
            if (rsSetInfo.stmtInfo == null) {
                rsSetInfo.stmtInfo = stmtInfo;
            }
        }

        return rsSetInfo;
    }

    @Override
    public ResultSetObjInfo removeResource(Object rsSet) {
        return (ResultSetObjInfo) super.removeResource(rsSet);
    }
    
    @Override
    public ResultSetObjInfo getResource(Object rsSet) {
        return (ResultSetObjInfo) super.getResource(rsSet);
    }
    
    @Override
    public void onLeak(ResourceReference<Object> resRef) {
        // Returns early when the not-closed tracing switch is off or no reference is given. A
        // reference of another type is logged, not thrown.
        if (! AgentConfig.getConfig().traceResltSetNotClosed || resRef == null) {
            return;
        }

        try {
            sendIssue((ResultSetObjInfo) resRef);
        }
        catch (ClassCastException e) {
            LogUtil.shouldNotHappen(logger, "invalid resource type. {}", e.getMessage());
        }
    }

    private void sendIssue(ResultSetObjInfo info) {
        // Any Throwable raised while building or sending the issue is logged as an internal error
        // instead of being passed to the caller.
        try {
            if (Bpm.instance.exceededIssueLimit())
                return;
            
            GPB.Issue.Builder issue = GPB.Issue.newBuilder()
                    .setId(Bpm.instance.ig2.newId())
                    .setOccurredAt(System.currentTimeMillis())
                    .setType(GPB.IssueType.unclosedJdbcResultSet)
                    .setStacktrace(StringUtil.getFilteredStack(info.stack, "com.zentenia", AgentConfig.getConfig().stackDepthLimit))
                    .setClassName(StringUtil.getString(info.className))

                    .setSql(info.stmtInfo.getSql());

            if(info.crAppName != null ){
                issue.setAppName(info.crAppName.toString());
                // The transaction id is attached only when crTrId is positive and the application
                // is resolved. The constructor leaves crTrId at 0, which keeps it off.
                if(info.crTrId > 0 && info.crAppName.isResolved())
                    issue.setTrId(info.crTrId);
            }

            Bpm.instance.onIssue(issue);
        } catch (Throwable t) {
            logger.error("Internal Error", t);
        }
    }
}
