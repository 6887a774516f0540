/*
 * Takes a one-time snapshot of the process's environment variables and JVM system properties into
 * a single map, and offers static helpers to request garbage collection and load native libraries.
 * Keys get an "[Env] " or "[Prop] " prefix, so a variable and a property with the same name never
 * overwrite each other. The shared instance is built when the class loads. Its map is read and
 * written only while holding the map's lock, so callers see consistent copies. main prints every
 * snapshot entry as "key = value".
 */
package com.zentenia.bpmagent.system;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmcommon.log.CommonLogger;
import com.zentenia.java.util.TreeMap;
import com.zentenia.suji.LogUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SystemHelper {
    /**
     * Created when the class initializes, so the snapshot shows the environment and properties as
     * they were at that moment, not when getHelper is first called.
     */
    private static final SystemHelper instance = new SystemHelper();

    public static SystemHelper getHelper() {
        return instance;
    }

    private final Map<String, String> sysPropsMap = new TreeMap<>();

    private SystemHelper() {
        Iterator<Map.Entry<String, String>> envItor = System.getenv().entrySet().iterator();

        while (envItor.hasNext()) {
            Map.Entry<String, String> env = envItor.next();
            sysPropsMap.put("[Env] " + env.getKey(), env.getValue());
        }

        // Properties set later by other code through System.setProperty never reach this map; only
        // setSysProperty keeps the two in step.
        Properties props = System.getProperties();
        Enumeration<?> enu = props.propertyNames();

        while (enu.hasMoreElements()) {
            Object o = enu.nextElement();
            // propertyNames can yield non-String keys, which have no usable getProperty value, so
            // only String names are copied.
            if (o instanceof String) {
                String name = (String) o;
                String value = props.getProperty(name);
                sysPropsMap.put("[Prop] " + name, value);
            }
        }
    }

    /**
     * Returns a fresh copy built under the lock, so callers may change or iterate it while other
     * threads call setSysProperty.
     */
    public Map<String, String> getSysProperties() {
        Map<String, String> props;
        synchronized (sysPropsMap) {
            props = new TreeMap<>();
            props.putAll(sysPropsMap);
        }
        return props;
    }

    /**
     * The name must carry its prefix, e.g. "[Prop] user.dir" or "[Env] PATH". A bare "user.dir"
     * returns null even though setSysProperty takes the bare name.
     */
    public String getSysProperty(String name) {
        synchronized (sysPropsMap) {
            return sysPropsMap.get(name);
        }
    }

    public void setSysProperty(String name, String value) {
        // The JVM property is set before the map entry. If System.setProperty throws (for example
        // on a null name), the map is left unchanged.
        System.setProperty(name, value);
        synchronized (sysPropsMap) {
            sysPropsMap.put("[Prop] " + name, value);
        }
    }

    public static void forcedGC() {
        System.gc();
    }

    public static void loadSystemLibrary(String[] libPathList) {
        // A null or empty list returns before anything is logged.
        if (libPathList == null || libPathList.length == 0) {
            return;
        }
        Logger logger = CommonLogger.getLogger();
        LogUtil.logInfo(logger, null, "[System] Load libraries.");
        for (String path : libPathList) {
            File libPath = new File(path);

            // Directories and paths that do not exist are passed over, and the remaining paths are
            // still tried.
            if (!libPath.exists() || !libPath.isFile()) {
                // missing entries are skipped without logging
            } else {
                // System.load needs an absolute path name, so a relative entry such as "lib/x.so"
                // is resolved against the working directory first.
                String libFilePath = libPath.getAbsolutePath();
                if (!libPath.canRead()) {
                    LogUtil.logError(logger, null, "[System] can not read. path: {}", libFilePath);
                } else {
                    try {                    
                        System.load(libFilePath);
                        LogUtil.logInfo(logger, null, "[System] library loaded. path: {}", libFilePath);
                    } catch (Throwable t) {
                        LogUtil.logError(logger, null, "[System] failed to load {}. error: {}", libFilePath, t.getMessage());
                    }
                }
            }
        }
    }
    
    public static void main(String args[]) {
        Iterator<Map.Entry<String, String>> itor = getHelper().getSysProperties().entrySet().iterator();

        while (itor.hasNext()) {
            Map.Entry<String, String> entry = itor.next();
            System.out.println(entry.getKey() + " = " + entry.getValue());
        }
    }

}
