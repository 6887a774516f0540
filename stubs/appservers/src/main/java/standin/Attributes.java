package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.*;

/** STAND-IN: an MBean of read-only attributes, each read from its source when asked. */
public class Attributes implements DynamicMBean {
	private final Map<String, Callable<?>> attrs = new LinkedHashMap<String, Callable<?>>();

	public Attributes with(String name, Callable<?> source) {
		attrs.put(name, source);
		return this;
	}

	public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException {
		Callable<?> source = attrs.get(name);
		if (source == null)
			throw new AttributeNotFoundException(name);
		try {
			return source.call();
		} catch (Exception e) {
			throw new MBeanException(e);
		}
	}

	public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (String name : names) {
			try {
				list.add(new Attribute(name, getAttribute(name)));
			} catch (JMException e) {
				// left out, as the JDK's servers do
			}
		}
		return list;
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute.getName() + " is read-only");
	}

	public AttributeList setAttributes(AttributeList attributes) { return new AttributeList(); }

	public Object invoke(String action, Object[] params, String[] signature) throws ReflectionException {
		throw new ReflectionException(new NoSuchMethodException(action));
	}

	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] infos = new MBeanAttributeInfo[attrs.size()];
		int i = 0;
		for (String name : attrs.keySet())
			infos[i++] = new MBeanAttributeInfo(name, "java.lang.Object", name, true, false, false);
		return new MBeanInfo(getClass().getName(), "stand-in", infos, null, null, null);
	}
}
