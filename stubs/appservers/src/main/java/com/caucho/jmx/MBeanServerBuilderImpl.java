package com.caucho.jmx;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerDelegate;

/**
 * STAND-IN for Resin's MBean server builder:
 * -Djavax.management.builder.initial=com.caucho.jmx.MBeanServerBuilderImpl
 */
public class MBeanServerBuilderImpl extends MBeanServerBuilder {
	@Override
	public MBeanServer newMBeanServer(String defaultDomain, MBeanServer outer, MBeanServerDelegate delegate) {
		return new MBeanServerImpl(super.newMBeanServer(defaultDomain, outer, delegate));
	}
}
