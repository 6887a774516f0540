/*
 * Reports JDBC connection pool usage for Resin. It queries the MBean server for resin
 * ConnectionPool beans and reads their active, idle and maximum connection counts. A ConnPoolInfo
 * is built for each bean the first time it is seen, cached by ObjectName string, and given fresh
 * counts on each call. infoList collects the pools reported by one call, keyed by display name,
 * and is emptied when the call ends. The first unexpected failure switches the handler off, and
 * later calls return null.
 */
package com.zentenia.bpmagent.jmx;

import com.zentenia.bpmcommon.exception.ServiceException;
import com.zentenia.java.util.HashMap;

import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class ResinPoolHandler implements JDBCConnPoolHandler {
    private MBeanServer server;
    /**
     * Pool descriptions keyed by the full ObjectName string. Entries persist across calls, so each
     * bean's key properties are parsed once.
     */
    private final HashMap<String, ConnPoolInfo> infoListMap = new HashMap<String, ConnPoolInfo>();
    /**
     * Pools gathered during one call, keyed by display name; a second bean with the same display
     * name is skipped in that call.
     */
    private final HashMap<String, ConnPoolInfo> infoList = new HashMap<String, ConnPoolInfo>();
    /**
     * Set to false on a reflection or other unexpected failure. Nothing sets it back, so from then
     * on getConnPoolInfos returns null.
     */
    private boolean enable = true;

    public ResinPoolHandler(MBeanServer server){
        this.server = server;
    }

    @Override
    public ConnPoolInfo[] getConnPoolInfos() throws ServiceException {
        if(enable && server != null) {
            try {
                Set<ObjectName> jdbcDSRes = null;
                try {
                    jdbcDSRes = server.queryNames(new ObjectName("resin:type=ConnectionPool,*"), null);
                } catch (MalformedObjectNameException e) {
                    throw new ServiceException(e, "Unexpected error. %s", e.getMessage());
                }
                if (jdbcDSRes != null) {
                    for (ObjectName mbean : jdbcDSRes) {
                        try {
                            String mdType = (String) server.getAttribute(mbean, "modelerType");
                            // A bean without a modelerType value is not reported.
                            if (mdType == null) continue;

                            String objName = mbean.toString();
                            ConnPoolInfo info = infoListMap.get(objName);
                            if (info == null) {
                                String name = null;
                                String appName = null;
                                // Parses the key properties. For example,
                                // name="jdbc/db",webapp=/app gives the display name [RSN]
                                // jdbc/db,/app. Keys are matched case-insensitively, quotes are
                                // stripped from the name, and a property without a value is
                                // dropped through the caught NoSuchElementException.
                                StringTokenizer nameToken = new StringTokenizer(mbean.getKeyPropertyListString(), ",");
                                while (nameToken.hasMoreElements()) {
                                    String prop = nameToken.nextToken().trim();
                                    StringTokenizer propToken = new StringTokenizer(prop, "=");
                                    try {
                                        String propName = propToken.nextToken().trim().toLowerCase();
                                        if (propName.equals("name")) {
                                            name = propToken.nextToken().trim().replace("\"", "");
                                        } else if (propName.equals("webapp")) {
                                            appName = propToken.nextToken().trim();
                                        }
                                    } catch (NoSuchElementException ignore) {
                                    }
                                }
                                if (name == null) name = objName;
                                else if (appName != null) name = name + "," + appName;

                                // If the server has no url attribute, the exception skips the bean
                                // before it is cached, so it is parsed again next call; a null url
                                // value only leaves the suffix off the description.
                                String url = (String) server.getAttribute(mbean, "url");
                                info = new ConnPoolInfo();
                                info.setType("RSN");
                                info.setName("[RSN] " + name);
                                info.setDesc(objName + (url == null ? "" : ",url=" + url));
                                infoListMap.put(objName, info);
                            }

                            if (info.isDisable() == false && infoList.containsKey(info.getName()) == false) {
                                // The counts are cast to Integer, so a value of another type lands
                                // in the generic catch, which disables the handler.
                                info.setActive((Integer) server.getAttribute(mbean, "ConnectionActiveCount"));
                                info.setIdle((Integer) server.getAttribute(mbean, "ConnectionIdleCount"));
                                info.setConfigured((Integer) server.getAttribute(mbean, "MaxConnections"));
                                infoList.put(info.getName(), info);
                            }
                        } catch (InstanceNotFoundException ignore) {
                        } catch (AttributeNotFoundException ignore) {
                        } catch (ReflectionException ex) {
                            enable = false;
                            throw new ServiceException(ex, "Unexpected error. %s", ex.getMessage());
                        } catch (Exception ex) {
                            enable = false;
                            throw new ServiceException(ex, "Unexpected error. %s", ex.getMessage());
                        }
                    }
                }

                // An empty result is returned as null, not as an empty array.
                if (infoList.size() <= 0) return null;
                ConnPoolInfo[] infos = new ConnPoolInfo[infoList.size()];
                return infoList.values().toArray(infos);

            } catch (ServiceException ce) {
                throw ce;
            } catch (Exception e) {
                throw new ServiceException(e, "Unexpected error. %s", e.getMessage());
            } finally {
                // Runs after the array has been built, so the returned array keeps its entries and
                // the next call starts from an empty set.
                infoList.clear();
            }
        }
        return null;
    }

    @Override
    public void setServer(MBeanServer server) {
        this.server = server;
    }
}
