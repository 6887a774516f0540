/*
 * Tracks user-created JDBC connection pools by wrapping each pool object in a reference subclass
 * that reads its settings and counters through reflection. addResource picks a wrapper by the
 * pool's exact class name; the wrapper's constructor looks up the getter methods and calls init,
 * which builds a display name and description once, and the wrapper is then registered with the
 * base meter. Both wrapper kinds share a static map of per-name counters, so a second pool with
 * the same name gets a ",#1" suffix. Metric getters go through shared helpers that turn failures
 * into -1 or null, and they record the peak active and total counts.
 */
package com.zentenia.bpmagent.jdbc;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class UserConnPoolResMeter extends ResourceMeter<Object> {
	/**
	 * Set once by init; the wrappers' init methods call removeResource on it when naming fails, so
	 * init must run before any pool is added.
	 */
	public static UserConnPoolResMeter instance;
	/**
	 * Keys are pool names before any suffix; each counter holds how many pools have taken that
	 * name. No entry is removed in this class.
	 */
	private static final HashMap<String, AtomicInteger> seqMap = new HashMap<String, AtomicInteger>();

	/**
	 * A second call only logs and keeps the first instance.
	 */
	public static void init(Logger logger) {
		if (instance != null) {
			LogUtil.shouldNotHappen(logger);
			return;
		}
		instance = new UserConnPoolResMeter(logger);
	}

	protected UserConnPoolResMeter(Logger logger) {
		super(logger);
	}

	@Override
	public void onLeak(ResourceReference<Object> resRef) {

	}

	/**
	 * Returns null when the class is not one of the listed names or when the wrapper constructor
	 * throws, so callers must handle null.
	 */
	public PoolObjRefer addResource(Object pool) {
		// A pool the base meter already holds is returned as is, so it gets no second wrapper and
		// uses no further sequence number.
		PoolObjRefer poolRefer = (PoolObjRefer) super.getResource(pool);
		if (poolRefer != null) {
			return poolRefer;
		}
		String className = pool.getClass().getName();
		try {
			// Exact name matching, so a subclass of any listed class falls into the unsupported
			// branch.
			if (className.equals("org.apache.tomcat.jdbc.pool.DataSource")
					|| className.equals("org.apache.commons.dbcp.BasicDataSource")
					|| className.equals("org.apache.commons.dbcp2.BasicDataSource")
					|| className.equals("org.apache.tomcat.dbcp.dbcp.BasicDataSource")
					|| className.equals("org.apache.tomcat.dbcp.dbcp2.BasicDataSource")) {
				// The Tomcat JDBC DataSource shares this wrapper; it works as long as the class
				// has getUrl, getUsername, getNumActive, getNumIdle and getMaxTotal or
				// getMaxActive, otherwise the constructor throws and null is returned.
				poolRefer = new CommonsDbcpBasicDataSourceRefer(logger, pool, refQueue);
			} else if (className.equals("org.apache.commons.dbcp.PoolingDataSource")
					|| className.equals("org.apache.commons.dbcp2.PoolingDataSource")
					|| className.equals("org.apache.tomcat.dbcp.dbcp.PoolingDataSource")
					|| className.equals("org.apache.tomcat.dbcp.dbcp2.PoolingDataSource")) {
				// This wrapper reads no counters until setObjectPool supplies the inner pool
				// object.
				poolRefer = new CommonsDbcpPoolingDataSourceRefer(logger, pool, refQueue);
			} else {
				logger.warn("Unsupported connection pool resource. class: {}", StringUtil.getString(pool, "<Unknown>"));
				return null;
			}
		} catch (Throwable e) {
			logger.error("This resource cannot be monitored. {} {}", className, e.getMessage());
			return null;
		}
		logger.info("Conneection pool resource. class: {}", StringUtil.getString(pool));
		// The caller gets whatever the base meter returns, not the local wrapper.
		poolRefer = (PoolObjRefer) super.addResource(poolRefer);
		return poolRefer;
	}

	public static abstract class PoolObjRefer extends ResourceReference<Object> implements PoolInfo {
		public PoolObjRefer(Object resource, ReferenceQueue<Object> queue) {
			super(resource, queue);
		}

		/**
		 * With reset true the peak is returned and cleared, so each caller interval sees its own
		 * peak.
		 */
		public abstract int getNumMaxActive(boolean reset);

		public abstract boolean isInitalized();

		// Some pool implementations have pool as an internal object

		public abstract void setObjectPool(Object obj);

	}

	/**
	 * Reads every metric straight from the data source object.
	 */
	public static class CommonsDbcpBasicDataSourceRefer extends PoolObjRefer {
		private final String type;
		private String name;
		private String desc;

		private boolean initialized = false;

		private Method getUrl = null;
		private Method getUsername = null;
		private Method getNumActive = null;
		private Method getNumIdle = null;
		private Method getConfigured = null;
		private Method getDsJmxName = null;
		private Method getConnectionPool = null;
		private Method getPoolJmxName = null;

		private Logger logger = null;
		/**
		 * -1 means no total has been seen yet; getConfigured falls back to this peak, which is
		 * never reset.
		 */
		private int numMaxTotal = -1;
		/**
		 * Highest active count seen since the last reset through getNumMaxActive(true).
		 */
		private int numMaxActive = 0;

		public CommonsDbcpBasicDataSourceRefer(Logger logger, Object resource, ReferenceQueue<Object> queue)
				throws Exception {
			super(resource, queue);
			this.logger = logger;

			Class<? extends Object> clazz = resource.getClass();
			String pClassName = clazz.getName();
			// ".dbcp2" must be tested before ".dbcp" because the latter is a substring of it;
			// "org.apache.tomcat.dbcp.dbcp2.BasicDataSource" yields DBCP2,
			// "...dbcp.dbcp.BasicDataSource" yields DBCP.
			if (pClassName.contains(".dbcp2")) {
				type = "DBCP2";
			} else if (pClassName.contains(".dbcp")) {
				type = "DBCP";
			} else if (pClassName.contains(".tomcat.jdbc")) {
				type = "TOMCAT";
			} else {
				type = "POOL";
			}

			// These four getters are required; a missing one ends construction and addResource
			// returns null.
			try {
				getUrl = clazz.getMethod("getUrl");
				getUsername = clazz.getMethod("getUsername");
				getNumActive = clazz.getMethod("getNumActive");
				getNumIdle = clazz.getMethod("getNumIdle");
			} catch (NoSuchMethodException ne) {
				logger.error("[JDBC_CONN_POOL] method not found. class: {} error: {}", clazz.getName(), ne.getMessage());
				throw ne;
			} catch (SecurityException se) {
				logger.error("[JDBC_CONN_POOL] can not access the method. {}", clazz.getName(), se.getMessage());
				throw se;
			}

			// getMaxTotal is tried first and getMaxActive second; without either, construction
			// fails.
			try {
				getConfigured = clazz.getMethod("getMaxTotal");
			} catch (NoSuchMethodException ne) {
				try {
					getConfigured = clazz.getMethod("getMaxActive");
				} catch (NoSuchMethodException ne2) {
					logger.error("[JDBC_CONN_POOL] method not found. getMaxTotal or getMaxActive. class: {} error: {}",
							clazz.getName(), ne.getMessage());
					throw ne;
				} catch (SecurityException se) {
					logger.error("[JDBC_CONN_POOL] can not access the method. class: {} error: {}", clazz.getName(),
							ne.getMessage());
					throw se;
				}
			} catch (SecurityException se) {
				logger.error("[JDBC_CONN_POOL] can not access the method. class: {} error: {}", clazz.getName(),
						se.getMessage());
				throw se;
			}

			// Optional: when absent only a debug line is logged and the name falls back to url and
			// user.
			try {
				getDsJmxName = clazz.getMethod("getJmxName");
			} catch (NoSuchMethodException ne) {
				logger.debug("[JDBC_CONN_POOL] method not found. class: {} msg: {}", clazz.getName(), ne.getMessage());
			} catch (SecurityException se) {
				logger.error("[JDBC_CONN_POOL] can not access the method. class: {} error: {}", clazz.getName(),
						se.getMessage());
			}

			// getJmxName is looked up on the declared return type of getConnectionPool, not on the
			// runtime class of the returned pool.
			try {
				getConnectionPool = clazz.getMethod("getConnectionPool");
				Class<?> rtnClass = getConnectionPool.getReturnType();
				if (rtnClass != null) {
					getPoolJmxName = rtnClass.getMethod("getJmxName");
				}
			} catch (NoSuchMethodException ne) {
				logger.debug("[JDBC_CONN_POOL] method not found. class: {} msg: {}", clazz.getName(), ne.getMessage());
			} catch (SecurityException se) {
				logger.error("[JDBC_CONN_POOL] can not access the method. class: {} error: {}", clazz.getName(),
						se.getMessage());
			}
			// Runs at construction; if the URL cannot be read yet, init leaves initialized false
			// and isInitalized retries later.
			init();
		}

		/**
		 * Synchronized so concurrent isInitalized calls build the name and draw a sequence number
		 * only once.
		 */
		private synchronized void init() throws Exception {
			if (initialized == true) {
				return;
			}

			Object resource = super.get();
			String url = getInvokedString(getUrl, resource);
			// Returns before the try block, so finally is skipped and initialized stays false.
			if (url == null) {
				return;
			}

			try {
				String jmxName = null;
				if (getDsJmxName != null) {
					jmxName = getInvokedString(getDsJmxName, resource);
				}
				// The pool's JMX name is used only when the data source gives none.
				if (jmxName == null && getConnectionPool != null && getPoolJmxName != null) {
					Object objPool = null;
					try {
						objPool = getInvoked(getConnectionPool, resource);
						if (objPool != null) {
							jmxName = getInvokedString(getPoolJmxName, objPool);
						}
					} catch (Throwable e) {
						logger.error("[JDBC_CONN_POOL] can not invoke the method. resource: {} pool: {} error: {}",
								new Object[] { SujiUtil.objShortInfo(resource), SujiUtil.objShortInfo(objPool),
										e.getMessage() });
					}
				}
				String user = getInvokedString(getUsername, resource);
				// url is non-null here, so a name is always built; for example type DBCP2, url
				// "jdbc:x", user "u" gives "[DBCP2] jdbc:x, u".
				if (jmxName != null) {
					this.name = String.format("[%s] %s", type, jmxName);
				} else if (url != null) {
					this.name = String.format("[%s] %s, %s", type, StringUtil.getString(url),
							StringUtil.getString(user));
				}
				// First pool with a name draws 0 and keeps it; the next draws 1 and becomes
				// "[DBCP2] jdbc:x, u,#1".
				AtomicInteger seq = seqMap.get(name);
				if (seq == null) {
					seqMap.put(name, seq = new AtomicInteger());
				}
				int seqNo = seq.getAndIncrement();
				if (seqNo > 0) {
					name += ",#" + seqNo;
				}
				desc = String.format("type=%s, class=%s, url=%s, user=%s", type, resource.getClass().getSimpleName(),
						StringUtil.getString(url), StringUtil.getString(user));
				logger.info("[JDBC_CONN_POOL] The connection pool has been initialized. name: {}, desc: {}", name,
						desc);
			} catch (Exception e) {
				logger.error("[JDBC_CONN_POOL] Initialization error. {}", e.getMessage());
				if (UserConnPoolResMeter.instance.removeResource(this) != null) {
					logger.debug("[JDBC_CONN_POOL] Invalid resources have been removed. {}",
							SujiUtil.objShortInfo(this));
				}
				throw e;
			} finally {
				initialized = true;
			}
		}

		@Override
		public int getNumActive() {
			// A failed read gives -1, which never raises the peak since numMaxActive starts at 0.
			int act = getInvokedInt(getNumActive, super.get());
			if (act > numMaxActive) {
				numMaxActive = act;
			}
			return act;
		}

		@Override
		public int getNumMaxActive(boolean reset) {
			if (reset) {
				int numMax = numMaxActive;
				numMaxActive = 0;
				return numMax;
			}
			return numMaxActive;
		}

		@Override
		public int getNumIdle() {
			int idle = getInvokedInt(getNumIdle, super.get());
			// A failed or negative idle read is reported as 0.
			if (idle < 0) {
				return 0;
			}
			return idle;
		}

		@Override
		public int getNumTotal() {
			// Also refreshes the active peak; a failed active read returns -1 without reading
			// idle.
			int act = getNumActive();
			if (act < 0) {
				return -1;
			}
			int idle = getNumIdle();
			int total = act + idle;
			if (total > numMaxTotal) {
				numMaxTotal = total;
			}
			return total;
		}

		@Override
		public int getConfigured() {
			// Order of choice: the configured maximum when it reads as non-negative, else the
			// highest total seen, else the current total. For example, a configured read of -1
			// with numMaxTotal 7 gives 7.
			int conf = -1;
			if (getConfigured != null) {
				conf = getInvokedInt(getConfigured, super.get());
			}
			if (conf < 0) {
				if (numMaxTotal < 0) {
					return this.getNumTotal();
				}
				return numMaxTotal;
			}
			return conf;
		}

		@Override
		public int getConfiguredRemain() {
			// Not clamped, unlike the pooling wrapper, so a total above the configured value gives
			// a negative result.
			return getConfigured() - getNumTotal();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		@Override
		public boolean isInitalized() {
			// Errors from the retry are only logged; because init's finally sets the flag, this
			// returns true after a failed attempt too.
			if (initialized == false) {
				try {
					init();
				} catch (Exception e) {
					logger.error("[JDBC_CONN_POOL] Initialization error. error: {}", e.getMessage());
				}
			}
			return initialized;
		}

		@Override
		public String getType() {
			return type;
		}

		/**
		 * Metrics come from the data source itself, so the inner pool is ignored.
		 */
		@Override
		public void setObjectPool(Object obj) {
			// do nothing
		}
	}

	/**
	 * Wraps a data source whose counters live on a separate pool object handed in later through
	 * setObjectPool; until then active reads -1 and idle reads 0.
	 */
	public static class CommonsDbcpPoolingDataSourceRefer extends PoolObjRefer {
		private final String type;
		private String name;
		private String desc;

		private boolean initialized = false;

		private Method getConn = null;
		private Method getNumActive = null;
		private Method getNumIdle = null;
		private Method getConfigured = null;
		private Method getPoolJmxName = null;

		private Logger logger = null;
		/**
		 * Held weakly so this wrapper does not keep the inner pool reachable; a collected pool
		 * makes reads return -1 or 0.
		 */
		private WeakReference<Object> poolRef = null;

		private int numMaxTotal = -1;
		private int numMaxActive = 0;

		public CommonsDbcpPoolingDataSourceRefer(Logger logger, Object resource, ReferenceQueue<Object> queue)
				throws Exception {
			super(resource, queue);
			this.logger = logger;

			Class<? extends Object> pClazz = resource.getClass();
			String pClassName = pClazz.getName();
			// No TOMCAT branch here; any class without ".dbcp" becomes POOL.
			if (pClassName.contains(".dbcp2")) {
				type = "DBCP2";
			} else if (pClassName.contains(".dbcp")) {
				type = "DBCP";
			} else {
				type = "POOL";
			}

			// Only getConnection is required at construction; counter methods are found in
			// setObjectPool.
			try {
				getConn = resource.getClass().getMethod("getConnection");
			} catch (NoSuchMethodException ne) {
				logger.error("Unable to access method. {}", ne.getMessage());
				throw ne;
			} catch (Exception e) {
				logger.error("Unable to access method. {}", e.getMessage());
				throw e;
			}
			// poolRef is still null here, so this call returns at once; naming happens on the
			// first isInitalized after setObjectPool.
			init();
		}

		private synchronized void init() throws Exception {
			// Both early returns leave initialized false so a later isInitalized can retry.
			if (poolRef == null || initialized == true) {
				return;
			}

			Connection conn = null;
			try {
				Object resource = super.get();
				if (resource == null) {
					return;
				}
				DatabaseMetaData meta = null;
				String url = null;
				String user = null;

				// A real connection is borrowed to read URL and user from its metadata, and is
				// closed in finally so it goes back to the pool.
				conn = (Connection) getInvoked(getConn, resource);
				if (conn != null) {
					try {
						meta = conn.getMetaData();
						url = meta.getURL();
						user = meta.getUserName();
					} catch (Exception e) {
						logger.error("Could not get connection meta. resource: {} error: {}",
								SujiUtil.objShortInfo(resource), e.getMessage());
					}
				}
				String jmxName = null;
				if (getPoolJmxName != null) {
					jmxName = getInvokedString(getPoolJmxName, poolRef.get());
				}
				// Name precedence: inner pool JMX name, then url and user, then short info of the
				// data source.
				if (jmxName != null) {
					this.name = String.format("[%s] %s", this.type, jmxName);
				} else if (url != null) {
					this.name = String.format("[%s] %s, %s", this.type, StringUtil.getString(url),
							StringUtil.getString(user));
				} else {
					this.name = String.format("[%s] %s", this.type, SujiUtil.objShortInfo(resource));
				}
				// Same per-name sequence as the other wrapper, through the shared map.
				AtomicInteger seq = seqMap.get(name);
				if (seq == null) {
					seqMap.put(name, seq = new AtomicInteger());
				}
				int seqNo = seq.getAndIncrement();
				if (seqNo > 0) {
					name += ",#" + seqNo;
				}
				desc = String.format("type=%s, class=%s, url=%s, user=%s", type, resource.getClass().getSimpleName(),
						StringUtil.getString(url), StringUtil.getString(user));
				logger.info("[JDBC_CONN_POOL] The connection pool has been initialized. name: {}, desc: {}", name,
						desc);
			} catch (Exception e) {
				logger.error("[JDBC_CONN_POOL] Initialization error. {}", e.getMessage());
				if (UserConnPoolResMeter.instance.removeResource(this) != null) {
					logger.debug("[JDBC_CONN_POOL] Invalid resources have been removed. {}",
							SujiUtil.objShortInfo(this));
				}
				throw e;
			} finally {
				// The connection is closed even when naming fails; close errors are ignored.
				initialized = true;
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
					}
				}
			}
		}

		@Override
		public int getNumActive() {
			if (poolRef == null) {
				return -1;
			}
			// getInvoked returns null for a collected pool, which getInvokedInt turns into -1.
			int act = getInvokedInt(getNumActive, poolRef.get());
			if (act > numMaxActive) {
				numMaxActive = act;
			}
			return act;
		}

		@Override
		public int getNumMaxActive(boolean reset) {
			if (reset) {
				int numMax = numMaxActive;
				numMaxActive = 0;
				return numMax;
			}
			return numMaxActive;
		}

		@Override
		public int getNumIdle() {
			if (poolRef == null) {
				return 0;
			}
			int idle = getInvokedInt(getNumIdle, poolRef.get());
			if (idle < 0) {
				return 0;
			}
			return idle;
		}

		@Override
		public int getNumTotal() {
			int act = getNumActive();
			// A failed active read stays -1 and is still added to idle: with no pool the total is
			// -1, and with idle 3 it is 2.
			if (act < 0) {
				act = -1;
			}
			int idle = getNumIdle();
			int total = act + idle;
			if (total > numMaxTotal) {
				numMaxTotal = total;
			}
			return total;
		}

		@Override
		public int getConfigured() {
			int conf = -1;
			if (getConfigured != null) {
				conf = getInvokedInt(getConfigured, poolRef.get());
			}
			if (conf < 0) {
				if (numMaxTotal < 0) {
					return this.getNumTotal();
				}
				return numMaxTotal;
			}
			return conf;
		}

		@Override
		public int getConfiguredRemain() {
			// Clamped at 0; configured 5 with total 7 gives 0.
			int remin = getConfigured() - getNumTotal();
			if (remin < 0) {
				remin = 0;
			}
			return remin;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		@Override
		public boolean isInitalized() {
			if (initialized == false) {
				try {
					init();
				} catch (Exception e) {
					logger.error("[JDBC_CONN_POOL] Initialization error. {}", e.getMessage());
				}
			}
			return initialized;
		}

		@Override
		public void setObjectPool(Object obj) {
			// Null input is ignored, an array contributes its first element, and an empty array is
			// ignored.
			if (obj == null)
				return;
			Object poolObj = null;

			// The pool may be passed as an array; the first element is used
			if (obj instanceof Object[]) {
				Object[] pools = (Object[]) obj;
				if (pools.length <= 0)
					return;
				poolObj = pools[0];
			} else {
				poolObj = obj;
			}

			Class<? extends Object> pClazz = poolObj.getClass();

			// Lookups use the runtime class of the pool; failures are only logged, leaving the
			// method null so reads give -1 or 0.
			try {
				getNumActive = pClazz.getMethod("getNumActive");
				getNumIdle = pClazz.getMethod("getNumIdle");
			} catch (NoSuchMethodException ne) {
				logger.error("[JDBC_CONN_POOL] method not found. class: {} error: {}", pClazz.getName(),
						ne.getMessage());
			} catch (Throwable t) {
				logger.error("[JDBC_CONN_POOL] Unable to access method. class: {} error: {}", pClazz.getName(),
						t.getMessage());
			}
			try {
				getConfigured = pClazz.getMethod("getMaxTotal");
			} catch (NoSuchMethodException ne) {
				try {
					getConfigured = pClazz.getMethod("getMaxActive");
				} catch (NoSuchMethodException ne2) {
					logger.error(
							"[JDBC_CONN_POOL] method not found. \"getMaxActive\" and \"getMaxTotal\". class: {} error: {}",
							pClazz.getName(), ne.getMessage());
				} catch (Throwable t) {
					logger.error("[JDBC_CONN_POOL] Unable to access method. class: {} error: {}", pClazz.getName(),
							t.getMessage());
				}
			} catch (Throwable t) {
				logger.error("[JDBC_CONN_POOL] Unable to access method. class: {} error: {}", pClazz.getName(),
						t.getMessage());
			}

			try {
				getPoolJmxName = pClazz.getMethod("getJmxName");
			} catch (Throwable t) {
				logger.debug("[JDBC_CONN_POOL] method not found. class: {} error: {}", pClazz.getName(), t.getMessage());
			}

			// Assigned last; init checks poolRef, so naming can only proceed once the method
			// lookups above are done.
			poolRef = new WeakReference<Object>(poolObj);
		}

		@Override
		public String getType() {
			return this.type;
		}

	}

	/**
	 * Any thrown failure, a null result or a non-Integer result such as a Long gives -1.
	 */
	private static int getInvokedInt(Method m, Object obj) {
		Object r;
		try {
			r = getInvoked(m, obj);
		} catch (Throwable e) {
			return -1;
		}
		if (r instanceof Integer)
			return ((Integer) r).intValue();
		else
			return -1;
	}

	/**
	 * Any failure or a non-String result gives null, which the init methods treat as no value.
	 */
	private static String getInvokedString(Method m, Object obj) {
		Object r;
		try {
			r = getInvoked(m, obj);
		} catch (Throwable e) {
			return null;
		}
		if (r instanceof String)
			return (String) r;
		else
			return null;
	}

	/**
	 * A null target or method gives null instead of invoking; exceptions raised by invoke
	 * propagate to the two helpers above.
	 */
	private static Object getInvoked(Method m, Object obj) throws Exception {
		if (obj == null || m == null)
			return null;

		return m.invoke(obj);
	}
}
