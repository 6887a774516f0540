/*
 * Reports JDBC connection pool usage for Tomcat. It queries the MBean server for Catalina
 * DataSource and XADataSource beans and reads their active, idle and maximum connection counts.
 * Each bean gets a ConnPoolInfo that is built once, cached by ObjectName string and refreshed on
 * every call; infoList holds the pools reported by the current call, keyed by display name. The
 * bean's modelerType chooses which attribute holds the maximum, and an unknown type disables that
 * pool's entry. A missing bean or attribute only skips that bean, but any other failure aborts the
 * call with a ServiceException.
 */
package com.zentenia.bpmagent.jmx;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmcommon.exception.InternalException;
import com.zentenia.bpmcommon.exception.ServiceException;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.LogUtil;

import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class TomcatPoolHandler implements JDBCConnPoolHandler {
    /**
     * Implementation class names compared against a bean's modelerType value to choose the
     * maximum-size attribute.
     */
    private static final String TOMCAT_DBCP_POOL_CLASS="org.apache.tomcat.dbcp.dbcp.BasicDataSource";
    private static final String TOMCAT_DBCP2_POOL_CLASS="org.apache.tomcat.dbcp.dbcp2.BasicDataSource";
    private static final String TOMCAT_CONN_POOL_CLASS="org.apache.tomcat.jdbc.pool.DataSource";

    /**
     * dbcp2 pools expose their maximum as maxTotal and the other known pools as maxActive; each is
     * also the fallback for the other.
     */
    private static final String ATTR_MAX_ACTIVE = "maxActive";
    private static final String ATTR_NUM_ACTIVE = "numActive";
    private static final String ATTR_NUM_IDLE = "numIdle";
    private static final String ATTR_MAX_TOTAL = "maxTotal";

    private MBeanServer server;
    private ObjectName dsQuery;
    private ObjectName xaDsQuery;

    private final HashMap<String, ConnPoolInfo> infoListMap = new HashMap<String, ConnPoolInfo>();
    private final HashMap<String, ConnPoolInfo> infoList = new HashMap<String, ConnPoolInfo>();

    public TomcatPoolHandler(MBeanServer server){
        this.server = server;
        try {
            // Wildcard patterns matching all DataSource and XADataSource beans in the Catalina
            // domain; a malformed pattern fails construction with an InternalException.
            this.dsQuery = new ObjectName("Catalina:type=DataSource,class=javax.sql.DataSource,*");
            this.xaDsQuery = new ObjectName("Catalina:type=XADataSource,class=javax.sql.XADataSource,*");
        } catch (MalformedObjectNameException e) {
            throw new InternalException("Unexpected error. invalid object name.", e);
        }
    }

    @Override
    public ConnPoolInfo[] getConnPoolInfos() throws ServiceException {

        if (this.server == null) return null;

        // Cleared at the start of each call, so the previous call's entries stay in infoList until
        // the next call.
        this.infoList.clear();

        Set<ObjectName> jdbcDSRes = this.server.queryNames(this.dsQuery, null);
        Set<ObjectName> dbcXaDSRes =  this.server.queryNames(this.xaDsQuery, null);

        // Either query may return null. The two results are merged so that both kinds of bean go
        // through one loop.
        if(jdbcDSRes == null && dbcXaDSRes == null) return null;

        ArrayList<ObjectName> jdbcRes = new ArrayList<ObjectName>();
        if (jdbcDSRes != null) jdbcRes.addAll(jdbcDSRes);
        if (dbcXaDSRes != null) jdbcRes.addAll(dbcXaDSRes);

        for (ObjectName mbean : jdbcRes) {
            try {
                String mdType = (String) this.server.getAttribute(mbean, "modelerType");
                if(mdType == null) continue;

                String objName = mbean.toString();
                ConnPoolInfo info = this.infoListMap.get(objName);
                if (info == null) {
                    String name = null;
                    String context = null;
                    // Same parsing as the Resin handler, but name and context are matched
                    // case-sensitively. For example, name="jdbc/db",context=/app gives [TOM]
                    // jdbc/db,/app, and without a name key the whole ObjectName string is used.
                    StringTokenizer nameToken = new StringTokenizer(mbean.getKeyPropertyListString(), ",");
                    while (nameToken.hasMoreElements()) {
                        String prop = nameToken.nextToken().trim();
                        StringTokenizer propToken = new StringTokenizer(prop, "=");

                        try {
                            String propName = propToken.nextToken().trim();
                            if (propName.equals("name")) {
                                name = propToken.nextToken().trim().replace("\"", "");
                            } else if (propName.equals("context")) {
                                context = propToken.nextToken().trim();
                            }
                        }catch (NoSuchElementException ne){
                        }
                    }
                    if(name == null) name = objName;
                    else if(context != null) name += "," + context;

                    // If the server has no url attribute, the bean is skipped before it is cached
                    // and is parsed again on the next call.
                    String url = (String) this.server.getAttribute(mbean, "url");
                    info = new ConnPoolInfo();
                    info.setType("Tomcat");
                    info.setName("[TOM] " + name);
                    info.setDesc(objName + (url == null ? "" : ", url=" + url));
                    this.infoListMap.put(objName, info);
                }

                // Disabled entries are skipped, and so is a name already reported in this call.
                if (info.isDisable() == false && this.infoList.containsKey(info.getName()) == false) {
                    String maxAttrName = ATTR_MAX_ACTIVE;

                    if(TOMCAT_CONN_POOL_CLASS.equals(mdType)){
                        maxAttrName = ATTR_MAX_ACTIVE;
                    }else if(TOMCAT_DBCP_POOL_CLASS.equals(mdType)){
                        maxAttrName = ATTR_MAX_ACTIVE;
                    }else if(TOMCAT_DBCP2_POOL_CLASS.equals(mdType)){
                        maxAttrName = ATTR_MAX_TOTAL;
                    }else{
                        // The flag lives on the cached entry, so the isDisable check skips this
                        // pool on later calls and the error is logged just this time.
                        info.setDisable(true);
                        LogUtil.logError(Bpm.instance.getLogger(), null, "Unknown type. ObjectName: {}, modlerType: {}", objName, mdType);
                        continue;
                    }

                    // The active count is required. If it cannot be read as an Integer, the pool
                    // is left out of this call only and is not disabled.
                    int actCnt = 0;
                    try {
                        actCnt = ((Integer) this.server.getAttribute(mbean, ATTR_NUM_ACTIVE)).intValue();
                    } catch (Exception ex) {
                        continue; //if active count is invalid then ignored pool
                    }

                    int idleCnt = 0;
                    try {
                        idleCnt = ((Integer) this.server.getAttribute(mbean, ATTR_NUM_IDLE)).intValue();
                    } catch (Exception ex) {
                        //ignored idle count;
                    }
                    // A failed or negative idle read counts as 0.
                    if (idleCnt < 0) idleCnt = 0;

                    int totalCnt = actCnt + idleCnt;
                    // The maximum comes from the type's attribute first, then from the other
                    // attribute, then from the total. For example, with 5 active, 3 idle,
                    // maxActive unreadable and maxTotal 20, the result is 20; if both reads fail
                    // it is 8.
                    int confCnt = -1;
                    try {
                        confCnt = ((Integer) this.server.getAttribute(mbean, maxAttrName)).intValue();
                    } catch (Exception ex) {
                        //ignored max count
                    }
                    if(confCnt < 0){
                        try {
                            if (maxAttrName.equals(ATTR_MAX_ACTIVE)) confCnt = ((Integer) this.server.getAttribute(mbean, ATTR_MAX_TOTAL)).intValue();
                            else confCnt = ((Integer) this.server.getAttribute(mbean, ATTR_MAX_ACTIVE)).intValue();
                        } catch (Exception ex) {
                            confCnt = totalCnt;
                        }
                    }

                    // The maximum is raised to at least active plus idle. For example, maxActive 4
                    // with 5 active and 3 idle reports 8; this also covers a negative fallback
                    // value.
                    if(confCnt < totalCnt) confCnt = totalCnt;

                    info.setActive(actCnt);
                    info.setIdle(idleCnt);
                    info.setConfigured(confCnt);
                    this.infoList.put(info.getName(), info);
                }
            } catch (AttributeNotFoundException ignore) {
            } catch (InstanceNotFoundException ignore) {
            } catch (Exception ex) {
                // Aborts the whole call, but unlike the Resin handler this one stays enabled for
                // later calls.
                throw  new ServiceException(ex, "Unexpected error. %s", ex.getMessage());
            }
        } //for end

        // When no pools were found, null is returned rather than an empty array.
        if(infoList.size() > 0) {
            ConnPoolInfo[] infos = new ConnPoolInfo[this.infoList.size()];
            return this.infoList.values().toArray(infos);
        }else return null;
    }

    @Override
    public void setServer(MBeanServer server) {
        this.server = server;
    }
}
