/*
 * Singleton meter for connections obtained directly from drivers, created once by init. It turns
 * its tracked ConnObjInfo entries into protobuf connection lists. It derives active and idle
 * counts from the statement meter's executing count and reports unclosed driver connections as
 * issues.
 */
package com.zentenia.bpmagent.jdbc;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.suji.LogUtil;

import java.lang.ref.WeakReference;

public class DriverConnResMeter extends AbstractConnResMeter {

	public static void init(Logger logger) {
		// A second init call is logged through shouldNotHappen, and the first instance is kept.
		if (instance != null) {
			LogUtil.shouldNotHappen(logger);
			return;
		}
		instance = new DriverConnResMeter(logger);
	}

	private DriverConnResMeter(Logger logger) {
		super(logger);
	}

	public static DriverConnResMeter instance = null;

	public GPB.ResJdbcConnInfoList.Builder getDriverConnDataList()
	{
		// gc() runs before the snapshot is taken, and entries that come back null from toArray are
		// skipped.
		super.gc();

		GPB.ResJdbcConnInfoList.Builder listData = GPB.ResJdbcConnInfoList.newBuilder();

		WeakReference<Object>[] objRefs = super.toArray();
		for(WeakReference<Object> objRef : objRefs)
		{
			if(objRef != null)
			{
				listData.addConnInfo(genDriverConnData((ConnObjInfo)objRef));
			}
		}

		return(listData);
	}

	private GPB.ResJdbcConnInfo.Builder genDriverConnData(ConnObjInfo info)
	{
		if(info == null)
		{
			return(null);
		}

		// The creation stack goes through getFilteredStack with the com.zentenia prefix and
		// stackDepthLimit, and a missing application name becomes <Unknown>.
		GPB.ResJdbcConnInfo.Builder data = GPB.ResJdbcConnInfo.newBuilder().
				setId(info.id).
				setCreatedAt(info.crTime).
				setDriverName(info.driver_name).
				setDriverVersion(info.driver_version).
				setUser(info.user).
				setUrl(info.url).
				setAppName(StringUtil.getString(info.crAppName, "<Unknown>")).
				setClassName(info.className).
				setStack(StringUtil.getFilteredStack(info.stack, "com.zentenia",
						AgentConfig.getConfig().stackDepthLimit));

		return(data);
	}

	/**
	 * Get 0. Driver Connect Count, 1. Driver Active Count, 2. Driver Idle Count
	 * @return the three counts in that order
	 */
	public int[] getCounts()
	{
		int total = super.getCount();
		// Active is the number of executing statements, capped at total so that idle cannot go
		// negative, e.g. total 5 with 7 executing gives {5, 5, 0}.
		int execute = StmtResMeter.instance.getExecutingCount();

		if(execute > total) {
			execute = total;
		}
		
		return(new int[]{ total, execute, total-execute });
	}

	public int getNumMaxActive(boolean reset)
	{
		// The active peak is the statement meter's executing peak, not a figure kept per
		// connection.
		return(StmtResMeter.instance.getMaxExecutingCount(reset));
	}

	@Override
	protected void sendIssue(ConnObjInfo info)
	{
		try
		{
			// No issue is built once Bpm reports that the issue limit is exceeded.
			if(Bpm.instance.exceededIssueLimit())
			{
				return;
			}

			GPB.Issue.Builder issue = GPB.Issue.newBuilder().
					setId(Bpm.instance.ig2.newId()).
					setOccurredAt(System.currentTimeMillis()).
					setType(GPB.IssueType.unclosedJdbcDriverConn).
					setStacktrace(StringUtil.getFilteredStack(info.stack, "com.zentenia", AgentConfig.getConfig().stackDepthLimit)).
					setClassName(StringUtil.getString(info.className)).
					setMsg(info.url);

			if(info.crAppName != null)
			{
				issue.setAppName(info.crAppName.toString());

				// The transaction id is attached only when it is positive and the application name
				// is resolved.
				if(info.crTrId > 0 && info.crAppName.isResolved())
				{
					issue.setTrId(info.crTrId);
				}
			}

			Bpm.instance.onIssue(issue);
		}
		catch(Throwable t)
		{
			// Any Throwable is logged here rather than thrown to onLeak's caller.
			logger.error("Internal Error", t);
		}
	}
}
