/*
 * Tracks live JDBC connections as resource references and records what is known about each one. A
 * ConnObjInfo is built per connection; it reads driver metadata and resolves the database host and
 * port from the URL. addResource registers it with the inherited ResourceMeter, can attach a
 * creation stack trace and updates a peak count of tracked connections. onLeak forwards a
 * ConnObjInfo to the subclass's sendIssue when traceConnNotClosed is enabled.
 */
package com.zentenia.bpmagent.jdbc;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.NetworkInterfaceUtil;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiUtil;

import java.lang.ref.ReferenceQueue;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractConnResMeter extends ResourceMeter<Object> {
	protected AbstractConnResMeter(Logger logger) {
		super(logger);
	}

	/**
	 * Highest size() seen since the last getNumMaxConn(true) reset.
	 */
	private final AtomicInteger maxCount = new AtomicInteger();

	/**
	 * Reference to a Connection carrying its metadata. Fields start as <Unknown>, 0 or -1 and are
	 * overwritten only as far as each lookup succeeds.
	 */
	public static class ConnObjInfo extends ResourceReference<Object> implements Tracer2.DetailInfo {
		private static final Tracer2.DetailInfo.Type infoType = Tracer2.DetailInfo.Type.JDBCConnInfo;

		public int id;
		public long crTrId;
		public Tracer2.Application crAppName;
		public String driver_name;
		public String driver_version;
		public String user;
		public String url;
		public long connId;
		public String address;
		public int port;
		public String className;

		public long crTime;
		public Throwable stack;
		public int status;

		public ConnObjInfo(Connection conn, ReferenceQueue<Object> queue) {
			super(conn, queue);
			this.driver_name = "<Unknown>";
			this.driver_version = "<Unknown>";
			this.user = "<Unknown>";
			this.url = "<Unknown>";
			this.connId = -1;
			this.address = "<Unknown>";
			this.port = 0;

			id = super.hashCode();
			crTrId = 0;
			crTime = System.currentTimeMillis();
			className = conn.getClass().getName();
			status = 0;

			DatabaseMetaData meta;
			try {
				meta = conn.getMetaData();
			} catch (SQLException e) {
				BpmBase.instance.error("[JDBC] Failed to get meta info. ConnObj: {} Error: {}", new Object[]{SujiUtil.objShortInfo(conn), e.getMessage()});
				// Without metadata the object keeps its <Unknown> defaults, and the URL-based host
				// lookup is skipped.
				return;
			}

			final AgentConfig config = AgentConfig.getConfig();

			try {
				driver_name = meta.getDriverName();
				driver_version = meta.getDriverVersion();
				user = meta.getUserName();
				url = meta.getURL();
			} catch (SQLException e) {
				// Fields read before the throw are kept, e.g. if getUserName throws, driver name
				// and version are set but user and url stay <Unknown>.
				BpmBase.instance.error("[JDBC] Meta collection error. error = {}, url = {}", new Object[]{e.getMessage(), url});
			}

			// The host lookup still runs after a metadata error, using url as it stands, which may
			// still be the <Unknown> default.
			final NetworkInterfaceUtil.IpAndPort ipNport = NetworkInterfaceUtil.findIpAndPort(url, config.useDns, config.enableCache);
			if (ipNport == null) {
				BpmBase.instance.error("[JDBC] Unknown host information. url = {}, useDns = {}, enableCache = {}", new Object[]{url, config.useDns, config.enableCache});
				return;
			}

			// A loopback database address is reported as the agent's configured IP instead.
			if ("127.0.0.1".equals(ipNport.ip)) {
				address = AgentConfig.getConfig().agentIp;
			} else {
				address = ipNport.ip;
			}

			port = ipNport.port;
		}

		@Override
		public String toString() {
			return "URL = " + url + ", User = " + user + ", Driver = " + driver_name + ", ID = " + connId;
		}

		@Override
		public Tracer2.DetailInfo.Type getInfoType() {
			return infoType;
		}

		public void setConnId(long id) {
			this.connId = id;
		}
	}

	public ConnObjInfo addResource(Connection conn, boolean callStack) {
		if (conn == null) {
			return (null);
		}

		// super.addResource may return null, and the stack trace is attached only to a registered
		// entry. The Throwable is created here, so its stack records the caller's path to this
		// connection.
		ConnObjInfo connInfo = (ConnObjInfo) super.addResource(new ConnObjInfo(conn, refQueue));
		if (connInfo != null && callStack) {
			connInfo.stack = new Throwable("Zenius CallTrace");
		}

		// Only one compareAndSet is attempted; if maxCount changed after it was read, this call
		// leaves it as it is.
		int count = super.size();
		int maxCount = this.maxCount.get();
		
		if (count > maxCount) {
			this.maxCount.compareAndSet(maxCount, count);
		}

		return (connInfo);
	}

	@Override
	public ConnObjInfo removeResource(Object conn) {
		return (ConnObjInfo) super.removeResource(conn);
	}

	@Override
	public ConnObjInfo getResource(Object conn) {
		return (ConnObjInfo) super.getResource(conn);
	}

	/**
	 * With reset set to true, the peak is returned and set to 0 in one atomic step, which starts a
	 * new measurement window.
	 */
	public int getNumMaxConn(boolean reset) {
		if (reset) {
			return (maxCount.getAndSet(0));
		}

		return (maxCount.get());
	}

	@Override
	public void onLeak(ResourceReference<Object> resRef) {
		if (AgentConfig.getConfig().traceConnNotClosed && resRef != null) {
			try {
				// A reference that is not a ConnObjInfo is logged through LogUtil.shouldNotHappen
				// and is not sent.
				ConnObjInfo info = (ConnObjInfo) resRef;
				sendIssue(info);
				
			} catch (ClassCastException e) {
				LogUtil.shouldNotHappen(logger, "invalid resource type. {}", new Object[]{e.getMessage()});
			}
		}
	}

	protected abstract void sendIssue(ConnObjInfo info);
}
