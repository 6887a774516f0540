package weblogic.management.jmx.mbeanserver;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;

/**
 * STAND-IN for WebLogic's MBean server builder:
 * -Djavax.management.builder.initial=weblogic.management.jmx.mbeanserver.WLSMBeanServerBuilder
 */
public class WLSMBeanServerBuilder extends MBeanServerBuilder {
	@Override
	public MBeanServer newMBeanServer(String defaultDomain, MBeanServer outer, MBeanServerDelegate delegate) {
		return new WLSMBeanServer(super.newMBeanServer(defaultDomain, outer, delegate));
	}
}
