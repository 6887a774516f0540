/*
 * Reads JDBC pool counts from JEUS JDBCResource MBeans, whose attribute name and pool-info class
 * differ by release. The first query probes a resource to settle jeusVer and cache the reflective
 * getters, and later queries reuse them to read each pool. Results are kept per pool name in
 * infoListMap across calls, while infoList collects only this call's pools and is emptied in the
 * finally block. Any unexpected failure sets jeusVer to 0, after which every query returns null.
 */
package com.zentenia.bpmagent.jmx;

import com.zentenia.bpmcommon.exception.ServiceException;
import com.zentenia.java.util.HashMap;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class JeusPoolHandler implements JDBCConnPoolHandler {
	/**
	 * Matches JDBCResource MBeans in the JEUS domain, whatever other keys their names carry.
	 */
	private final String JS_JDBC_RES = "JEUS:j2eeType=JDBCResource,*";
	private final String JS_CONN_POOL_ATTR = "AllConnectionPoolInformation";
	private final String JS_CONN_POOL_ATTR2 = "CPInfo";
	/**
	 * Set to whichever of the two attribute names answered during probing, and read again on every
	 * later query.
	 */
	private String jsConnPoolAttrName = null;
	private ObjectName jdbcResObjName = null;

	private Method nameMethod = null;
	private Method actMethod = null;
	private Method idleMethod = null;
	private Method maxMethod = null;
	private Method sizeMethod = null;
	
	/**
	 * -1 means not yet known and 0 means given up; otherwise it is 5, 6 or 7, naming which getter
	 * layout is cached.
	 */
	private int jeusVer = -1;
	/**
	 * Kept across calls so each pool keeps one ConnPoolInfo, along with its max-active mark.
	 */
	private final HashMap<String, JDBCConnPoolHandler.ConnPoolInfo> infoListMap = new HashMap<String, JDBCConnPoolHandler.ConnPoolInfo>();
	/**
	 * Holds only the current call's pools, so the first resource that reports a name wins over
	 * later ones.
	 */
	private final HashMap<String, JDBCConnPoolHandler.ConnPoolInfo> infoList = new HashMap<String, JDBCConnPoolHandler.ConnPoolInfo>();

	private MBeanServer server;
	public JeusPoolHandler(MBeanServer server) {
		this.server = server;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public JDBCConnPoolHandler.ConnPoolInfo[] getConnPoolInfos() throws ServiceException {
		// jeusVer 0 is never reset here or in setServer, so a failed probe or error stops all
		// later reads.
		if (server == null || jeusVer == 0) { return null; }
		
		JDBCConnPoolHandler.ConnPoolInfo info;
		Set<ObjectName> jdbcRes;
		ObjectName jdbcResName;
		Iterator<ObjectName> iter;
		Iterator<?> poolItor;
		Object poolInfo;

		Class<?> poolInfoClass;
		String name;
		
		try {
			if (jdbcResObjName == null) { jdbcResObjName = new ObjectName(JS_JDBC_RES); }
			jdbcRes = server.queryNames(jdbcResObjName, null);
			if (jdbcRes == null || jdbcRes.size() == 0) { return null; }
	
			iter = jdbcRes.iterator();
			while (iter.hasNext()) {
				jdbcResName = (ObjectName) iter.next();
				Object attrObj;
	
				// Probing runs only until a version is known. The value read here serves just to
				// inspect the class of its first element.
				if (jeusVer < 0) {
					attrObj = null;
					try {
						attrObj = server.getAttribute(jdbcResName, JS_CONN_POOL_ATTR);
						jsConnPoolAttrName = JS_CONN_POOL_ATTR;
					} catch (AttributeNotFoundException nfe) {
						try {
							attrObj = server.getAttribute(jdbcResName, JS_CONN_POOL_ATTR2);
							jsConnPoolAttrName = JS_CONN_POOL_ATTR2;
						} catch (AttributeNotFoundException nfe2) {
							attrObj = null;
						}
					}
					// A resource with neither attribute, or with an empty list, is skipped, and
					// the next resource is probed, so detection waits for one that has data.
					if (attrObj == null) { continue; }
	
					if (attrObj instanceof List) {
						List<Object> poolInfos = (List<Object>) attrObj;
						if (poolInfos.size() == 0) { continue; }
						poolInfoClass = poolInfos.get(0).getClass();
						// If any getter is missing, the catch leaves jeusVer at -1, which the
						// check below turns into failure.
						try {
							nameMethod = poolInfoClass.getMethod("getJndiExportName");
							actMethod = poolInfoClass.getMethod("getActive");
							idleMethod = poolInfoClass.getMethod("getIdle");
							maxMethod = poolInfoClass.getMethod("getMax");
							jeusVer = 7;
						} catch (Exception ignored) { }
					} else if (attrObj instanceof Object[]) {
						Object[] poolInfos = (Object[]) attrObj;
						if (poolInfos.length == 0) { continue; }
						poolInfoClass = poolInfos[0].getClass();
						try {
							nameMethod = poolInfoClass.getMethod("getName");
							maxMethod = poolInfoClass.getMethod("getMax");
							idleMethod = poolInfoClass.getMethod("getIdle");
							// getActive decides between 6 and 5. Without it, active is later
							// derived from getSize, and if getSize is also missing the outer catch
							// keeps jeusVer at -1.
							try {
								actMethod = poolInfoClass.getMethod("getActive");
								jeusVer = 6;
							} catch (Exception ext6) {
								sizeMethod = poolInfoClass.getMethod("getSize");
								jeusVer = 5;
							}
						} catch (Exception ignored) { }
					}
					// An attribute that was found but fits no layout disables the handler before
					// throwing, so probing is not repeated.
					if (jeusVer < 0) {
						jeusVer = 0;
						throw new ServiceException("[JMX] Unknown JEUS version.");
					}
				}
	
				// The attribute is read again after probing, so on the first call the probed
				// resource is read twice.
				if (jeusVer == 7) {
					List<?> connPoolInfoList;
					try {
						connPoolInfoList = (List<?>) server.getAttribute(jdbcResName, jsConnPoolAttrName);
					} catch (MBeanException nfe2) { continue; } 
					catch (AttributeNotFoundException ignored) { continue; } 
					catch (InstanceNotFoundException ignored) { continue; }
					catch (ReflectionException ignored) { continue; }
					poolItor = connPoolInfoList.iterator();
					while (poolItor.hasNext()) {
						poolInfo = poolItor.next();
						name = ((String) nameMethod.invoke(poolInfo)).toString();
						// A name already collected in this call is skipped, so a pool seen under
						// two resources keeps the first resource's values. desc keeps the resource
						// where the pool was first ever seen.
						if (!infoList.containsKey(name)) {
							info = infoListMap.get(name);
							if (info == null) {
								info = new JDBCConnPoolHandler.ConnPoolInfo();
								info.setType("JEUS");
								info.setName("[JEUS] " + name);
								info.setDesc(jdbcResName.toString());
								infoListMap.put(name, info);
							}
							info.setActive((Integer) actMethod.invoke(poolInfo));
							info.setIdle((Integer) idleMethod.invoke(poolInfo));
							info.setConfigured((Integer) maxMethod.invoke(poolInfo));
							infoList.put(name, info);
						}
					}
				} else if (jeusVer == 6) {
					Object[] connPoolInfoList;
					try {
						connPoolInfoList = (Object[]) server.getAttribute(jdbcResName, jsConnPoolAttrName);
					} catch (MBeanException nfe2) { continue; } 
					catch (AttributeNotFoundException ignored) { continue; } 
					catch (InstanceNotFoundException ignored) { continue; }
					catch (ReflectionException ignored) { continue; }
					for (Object aPoolInfo : connPoolInfoList) {
						poolInfo = aPoolInfo;
						name = ((String) nameMethod.invoke(poolInfo)).toString();
						if (!infoList.containsKey(name)) {
							info = infoListMap.get(name);
							if (info == null) {
								info = new JDBCConnPoolHandler.ConnPoolInfo();
								info.setType("JEUS");
								info.setName("[JEUS] " + name);
								info.setDesc(jdbcResName.toString());
								infoListMap.put(name, info);
							}
							info.setActive((Integer) actMethod.invoke(poolInfo));
							info.setIdle((Integer) idleMethod.invoke(poolInfo));
							info.setConfigured((Integer) maxMethod.invoke(poolInfo));
							infoList.put(name, info);
						}
					}
				} else if (jeusVer == 5) {
					Object[] connPoolInfoList;
					try {
						connPoolInfoList = (Object[]) server.getAttribute(jdbcResName, jsConnPoolAttrName);
					} catch (MBeanException nfe2) { continue; } 
					catch (AttributeNotFoundException ignored) { continue; } 
					catch (InstanceNotFoundException ignored) { continue; }
					catch (ReflectionException ignored) { continue; }
					for (Object aPoolInfo : connPoolInfoList) {
						poolInfo = aPoolInfo;
						name = ((String) nameMethod.invoke(poolInfo)).toString();
						if (!infoList.containsKey(name)) {
							info = infoListMap.get(name);
							if (info == null) {
								info = new JDBCConnPoolHandler.ConnPoolInfo();
								info.setType("JEUS");
								info.setName("[JEUS] " + name);
								info.setDesc(jdbcResName.toString());
								infoListMap.put(name, info);
							}
							int size = (Integer) sizeMethod.invoke(poolInfo);
							int idle = (Integer) idleMethod.invoke(poolInfo);
							info.setIdle(idle);
							// JEUS 5 reports total size, not active. For example, size 10 and idle
							// 3 record active 7.
							info.setActive(size - idle);
							info.setConfigured((Integer) maxMethod.invoke(poolInfo));
							infoList.put(name, info);
						}
					}
				}
			}
			// The array is built before the finally block clears infoList, and its entries also
			// remain in infoListMap.
			if (infoList.size() > 0) { return infoList.values().toArray(new JDBCConnPoolHandler.ConnPoolInfo[infoList.size()]); }
			return null;
		} catch (ServiceException se) {
			throw se;
		} catch (ReflectiveOperationException re) {
			// Reflection errors and any other unexpected error disable the handler as well as
			// being reported.
			jeusVer = 0;
			throw new ServiceException(re, "Unexpected error. %s", new Object[] { re.getMessage() });
		} catch (Exception e) {
			jeusVer = 0;
			throw new ServiceException(e, "Unexpected error. %s", new Object[] { e.getMessage() });
		} finally { infoList.clear(); }
	}

	@Override
	public void setServer(MBeanServer server) {
		this.server = server;
	}
}
