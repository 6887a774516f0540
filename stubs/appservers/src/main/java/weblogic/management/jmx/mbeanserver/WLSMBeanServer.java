package weblogic.management.jmx.mbeanserver;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import standin.Attributes;
import standin.StandInMBeanServer;

/**
 * STAND-IN for WebLogic's MBean server: a data source is shown through the runtime service, the
 * server runtime and the JDBC service runtime, with its system resource and pool parameters.
 */
public class WLSMBeanServer extends StandInMBeanServer {
	private final List<ObjectName> dataSources = new ArrayList<ObjectName>();

	WLSMBeanServer(MBeanServer mbs) { super(mbs); }

	/**
	 * WebLogic registers its RuntimeService, server runtime and JDBC service runtime MBeans by
	 * itself, but here they appear only when the first data source is deployed.
	 */
	@Override
	public synchronized void deploy(final String name, HikariDataSource ds) throws JMException {
		if (dataSources.isEmpty()) {
			final ObjectName server = new ObjectName("com.bea:Name=AdminServer,Type=ServerRuntime");
			final ObjectName jdbc = new ObjectName("com.bea:Name=AdminServer,ServerRuntime=AdminServer,Type=JDBCServiceRuntime");
			register("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean",
					new Attributes().with("ServerRuntime", constant(server)));
			register(server.toString(), new Attributes().with("JDBCServiceRuntime", constant(jdbc)));
			register(jdbc.toString(), new Attributes().with("JDBCDataSourceRuntimeMBeans", new Callable<ObjectName[]>() {
				public ObjectName[] call() {
					synchronized (WLSMBeanServer.this) { return dataSources.toArray(new ObjectName[dataSources.size()]); }
				}
			}));
		}
		final HikariPoolMXBean pool = ds.getHikariPoolMXBean();
		ObjectName runtime = new ObjectName("com.bea:Name=" + name + ",ServerRuntime=AdminServer,Type=JDBCDataSourceRuntime");
		register(runtime.toString(), new Attributes().with("Name", constant(name))
				.with("CurrCapacity", new Callable<Integer>() { public Integer call() { return pool.getTotalConnections(); } })
				.with("ActiveConnectionsCurrentCount", new Callable<Integer>() { public Integer call() { return pool.getActiveConnections(); } }));
		ObjectName bean = new ObjectName("com.bea:Name=" + name + ",Type=weblogic.j2ee.descriptor.wl.JDBCDataSourceBean");
		ObjectName params = new ObjectName("com.bea:Name=" + name + ",Type=weblogic.j2ee.descriptor.wl.JDBCConnectionPoolParamsBean");
		register("com.bea:Name=" + name + ",Type=JDBCSystemResource", new Attributes().with("JDBCResource", constant(bean)));
		register(bean.toString(), new Attributes().with("JDBCConnectionPoolParams", constant(params)));
		register(params.toString(), new Attributes().with("MaxCapacity", constant(ds.getMaximumPoolSize())));
		dataSources.add(runtime);
	}

	private static <T> Callable<T> constant(final T value) {
		return new Callable<T>() { public T call() { return value; } };
	}
}
