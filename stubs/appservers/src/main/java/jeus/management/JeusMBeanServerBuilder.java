package jeus.management;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;

/**
 * STAND-IN for JEUS's MBean server builder:
 * -Djavax.management.builder.initial=jeus.management.JeusMBeanServerBuilder
 */
public class JeusMBeanServerBuilder extends MBeanServerBuilder {
	@Override
	public MBeanServer newMBeanServer(String defaultDomain, MBeanServer outer, MBeanServerDelegate delegate) {
		return new JeusMBeanServer(super.newMBeanServer(defaultDomain, outer, delegate));
	}
}
