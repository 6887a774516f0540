package standin;

import com.zaxxer.hikari.HikariDataSource;

import java.io.ObjectInputStream;
import java.util.Set;

import javax.management.*;
import javax.management.loading.ClassLoaderRepository;

/**
 * STAND-IN: the base of the app-server MBean servers of this folder. It passes every call to the
 * JDK's own server, and {@link #deploy} shows a real pool as that app server's MBeans.
 */
public abstract class StandInMBeanServer implements MBeanServer {
	protected final MBeanServer mbs;

	protected StandInMBeanServer(MBeanServer mbs) { this.mbs = mbs; }

	/** Shows the pool under this name as the app server would. */
	public abstract void deploy(String name, HikariDataSource ds) throws JMException;

	protected void register(String name, Attributes bean) throws JMException { mbs.registerMBean(bean, new ObjectName(name)); }

	public ObjectInstance createMBean(String c, ObjectName n) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException { return mbs.createMBean(c, n); }
	public ObjectInstance createMBean(String c, ObjectName n, ObjectName l) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException { return mbs.createMBean(c, n, l); }
	public ObjectInstance createMBean(String c, ObjectName n, Object[] p, String[] s) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException { return mbs.createMBean(c, n, p, s); }
	public ObjectInstance createMBean(String c, ObjectName n, ObjectName l, Object[] p, String[] s) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException { return mbs.createMBean(c, n, l, p, s); }
	public ObjectInstance registerMBean(Object o, ObjectName n) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException { return mbs.registerMBean(o, n); }
	public void unregisterMBean(ObjectName n) throws InstanceNotFoundException, MBeanRegistrationException { mbs.unregisterMBean(n); }
	public ObjectInstance getObjectInstance(ObjectName n) throws InstanceNotFoundException { return mbs.getObjectInstance(n); }
	public Set<ObjectInstance> queryMBeans(ObjectName n, QueryExp q) { return mbs.queryMBeans(n, q); }
	public Set<ObjectName> queryNames(ObjectName n, QueryExp q) { return mbs.queryNames(n, q); }
	public boolean isRegistered(ObjectName n) { return mbs.isRegistered(n); }
	public Integer getMBeanCount() { return mbs.getMBeanCount(); }
	public Object getAttribute(ObjectName n, String a) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException { return mbs.getAttribute(n, a); }
	public AttributeList getAttributes(ObjectName n, String[] a) throws InstanceNotFoundException, ReflectionException { return mbs.getAttributes(n, a); }
	public void setAttribute(ObjectName n, Attribute a) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException { mbs.setAttribute(n, a); }
	public AttributeList setAttributes(ObjectName n, AttributeList a) throws InstanceNotFoundException, ReflectionException { return mbs.setAttributes(n, a); }
	public Object invoke(ObjectName n, String o, Object[] p, String[] s) throws InstanceNotFoundException, MBeanException, ReflectionException { return mbs.invoke(n, o, p, s); }
	public String getDefaultDomain() { return mbs.getDefaultDomain(); }
	public String[] getDomains() { return mbs.getDomains(); }
	public void addNotificationListener(ObjectName n, NotificationListener l, NotificationFilter f, Object h) throws InstanceNotFoundException { mbs.addNotificationListener(n, l, f, h); }
	public void addNotificationListener(ObjectName n, ObjectName l, NotificationFilter f, Object h) throws InstanceNotFoundException { mbs.addNotificationListener(n, l, f, h); }
	public void removeNotificationListener(ObjectName n, ObjectName l) throws InstanceNotFoundException, ListenerNotFoundException { mbs.removeNotificationListener(n, l); }
	public void removeNotificationListener(ObjectName n, ObjectName l, NotificationFilter f, Object h) throws InstanceNotFoundException, ListenerNotFoundException { mbs.removeNotificationListener(n, l, f, h); }
	public void removeNotificationListener(ObjectName n, NotificationListener l) throws InstanceNotFoundException, ListenerNotFoundException { mbs.removeNotificationListener(n, l); }
	public void removeNotificationListener(ObjectName n, NotificationListener l, NotificationFilter f, Object h) throws InstanceNotFoundException, ListenerNotFoundException { mbs.removeNotificationListener(n, l, f, h); }
	public MBeanInfo getMBeanInfo(ObjectName n) throws InstanceNotFoundException, IntrospectionException, ReflectionException { return mbs.getMBeanInfo(n); }
	public boolean isInstanceOf(ObjectName n, String c) throws InstanceNotFoundException { return mbs.isInstanceOf(n, c); }
	public Object instantiate(String c) throws ReflectionException, MBeanException { return mbs.instantiate(c); }
	public Object instantiate(String c, ObjectName l) throws ReflectionException, MBeanException, InstanceNotFoundException { return mbs.instantiate(c, l); }
	public Object instantiate(String c, Object[] p, String[] s) throws ReflectionException, MBeanException { return mbs.instantiate(c, p, s); }
	public Object instantiate(String c, ObjectName l, Object[] p, String[] s) throws ReflectionException, MBeanException, InstanceNotFoundException { return mbs.instantiate(c, l, p, s); }
	@Deprecated public ObjectInputStream deserialize(ObjectName n, byte[] d) throws OperationsException { return mbs.deserialize(n, d); }
	@Deprecated public ObjectInputStream deserialize(String c, byte[] d) throws OperationsException, ReflectionException { return mbs.deserialize(c, d); }
	@Deprecated public ObjectInputStream deserialize(String c, ObjectName l, byte[] d) throws OperationsException, ReflectionException { return mbs.deserialize(c, l, d); }
	public ClassLoader getClassLoaderFor(ObjectName n) throws InstanceNotFoundException { return mbs.getClassLoaderFor(n); }
	public ClassLoader getClassLoader(ObjectName n) throws InstanceNotFoundException { return mbs.getClassLoader(n); }
	public ClassLoaderRepository getClassLoaderRepository() { return mbs.getClassLoaderRepository(); }
}
