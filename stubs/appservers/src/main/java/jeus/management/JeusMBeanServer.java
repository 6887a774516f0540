package jeus.management;

import com.zaxxer.hikari.HikariDataSource;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.management.JMException;
import javax.management.MBeanServer;

import standin.Attributes;
import standin.StandInMBeanServer;

/**
 * STAND-IN for a JEUS 7 MBean server: each data source is a JDBCResource MBean whose
 * AllConnectionPoolInformation lists its pool.
 */
public class JeusMBeanServer extends StandInMBeanServer {
	JeusMBeanServer(MBeanServer mbs) { super(mbs); }

	@Override
	public void deploy(String name, HikariDataSource ds) throws JMException {
		final ConnectionPoolInfo info = new ConnectionPoolInfo(name, ds);
		register("JEUS:j2eeType=JDBCResource,name=" + name, new Attributes().with("AllConnectionPoolInformation", new Callable<Object>() {
			public Object call() { return Collections.singletonList(info); }
		}));
	}
}
