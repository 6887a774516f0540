package com.caucho.jmx;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.util.concurrent.Callable;

import javax.management.JMException;
import javax.management.MBeanServer;

import standin.Attributes;
import standin.StandInMBeanServer;

/** STAND-IN for Resin's MBean server: each data source is a ConnectionPool MBean. */
public class MBeanServerImpl extends StandInMBeanServer {
	MBeanServerImpl(MBeanServer mbs) { super(mbs); }

	/**
	 * Resin's own MBean server has no deploy method; here each call registers one ConnectionPool
	 * MBean whose attributes read the Hikari pool each time they are asked for.
	 */
	@Override
	public void deploy(String name, final HikariDataSource ds) throws JMException {
		final HikariPoolMXBean pool = ds.getHikariPoolMXBean();
		register("resin:type=ConnectionPool,name=" + name, new Attributes()
				.with("modelerType", new Callable<String>() { public String call() { return ds.getClass().getName(); } })
				.with("url", new Callable<String>() { public String call() { return ds.getJdbcUrl(); } })
				.with("ConnectionActiveCount", new Callable<Integer>() { public Integer call() { return pool.getActiveConnections(); } })
				.with("ConnectionIdleCount", new Callable<Integer>() { public Integer call() { return pool.getIdleConnections(); } })
				.with("MaxConnections", new Callable<Integer>() { public Integer call() { return ds.getMaximumPoolSize(); } }));
	}
}
