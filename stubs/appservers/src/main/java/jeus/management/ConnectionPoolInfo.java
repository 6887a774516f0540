package jeus.management;

import com.zaxxer.hikari.HikariDataSource;

/** STAND-IN: JEUS 7's information on one connection pool, read from a real pool when asked. */
public class ConnectionPoolInfo {
	private final String name;
	private final HikariDataSource ds;

	ConnectionPoolInfo(String name, HikariDataSource ds) {
		this.name = name;
		this.ds = ds;
	}

	public String getJndiExportName() { return name; }
	public int getActive() { return ds.getHikariPoolMXBean().getActiveConnections(); }
	public int getIdle() { return ds.getHikariPoolMXBean().getIdleConnections(); }
	public int getMax() { return ds.getMaximumPoolSize(); }
}
