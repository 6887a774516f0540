/*
 * Gives lazy, one-time access to the JVM's platform MBeanServer and builds typed proxies for
 * MBeans and MXBeans registered on it. The nested holder's static initializer runs on the first
 * call to any public method. It fetches the server once and keeps it, or null when access fails,
 * for the life of the class. Each proxy method returns null while no server is available, passes
 * runtime exceptions through and wraps checked ones in RuntimeException.
 */
package com.zentenia.bpmagent.jmx;

import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiUtil;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class PlatformJMXInfoHandler {
    private static class LazyHolder {
        private static final PlatformJMXInfoHandler handelr;
        private static final MBeanServer PlatformServer;

        static {
            // Failures, including a SecurityException, are only logged, so class initialization
            // still completes. PlatformServer is then null, and the getters below return null.
            MBeanServer mbeanServer = null;
            try {
                mbeanServer = ManagementFactory.getPlatformMBeanServer();
            } catch (SecurityException e) {
                LogUtil.logError(null, e, "can't access server. PlatformMBeanServer. {}", e.getMessage());
            } catch (Throwable e) {
                LogUtil.logError(null, e, "Internal error. {}", e.getMessage());
            }

            PlatformServer = mbeanServer;
            LogUtil.logDebug(null, null, "[JMX] PlatformMBeanServer: {}", SujiUtil.objShortInfo(mbeanServer));

            handelr = new PlatformJMXInfoHandler();
        }
    }

    private PlatformJMXInfoHandler() {
    }

    public static PlatformJMXInfoHandler getHandler() {
        return LazyHolder.handelr;
    }

    public static MBeanServer getPlatformMBeanServer() {
        return LazyHolder.PlatformServer;
    }

    public static Object getMXBean(String query, Class<?> beanClass) {
        try {
            MBeanServer svr = LazyHolder.PlatformServer;
            if (svr == null) return null;
            // query is the ObjectName string of a platform MXBean, and beanClass is the interface
            // the returned proxy implements.
            return ManagementFactory.newPlatformMXBeanProxy(svr, query, beanClass);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    public static Object getMBean(ObjectName name, Class<?> beanClass) {
        try {
            MBeanServer svr = LazyHolder.PlatformServer;
            if (svr == null) return null;
            return JMX.newMBeanProxy(svr, name, beanClass);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    public static Object getMXBean(ObjectName name, Class<?> beanClass) {
        try {
            MBeanServer svr = LazyHolder.PlatformServer;
            if (svr == null) return null;
            return JMX.newMXBeanProxy(svr, name, beanClass);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }
}
