/*
 * Reads attribute values from MBeans registered on a given MBeanServer and either writes them to
 * the debug log or returns them as a map or as one typed value. Each method looks up the bean
 * first, through getMBeanInfo or directly for the bulk and single reads. A missing bean ends in a
 * log entry, an early return or a null result, while introspection and reflection failures become
 * unchecked RuntimeExceptions. A failure on one attribute does not stop the attribute loops; that
 * attribute is skipped or logged at debug level. The class keeps no state, so its static methods
 * can be called in any order.
 */
package com.zentenia.bpmagent.jmx;

import com.zentenia.bpmcommon.log.CommonLogger;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.LogUtil;

import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanUtil {
    /**
     * Walks every MBean the server has registered, because a null name pattern and a null query
     * match all names, and dumps each one. A RuntimeException from one bean is logged and the walk
     * moves on to the next bean.
     */
    public static void printAttributes(MBeanServer mBeanServer) {

        Set<ObjectName> mbeans = mBeanServer.queryNames(null, null);
        for (ObjectName mbean : mbeans) {
            try{
                printAttributes(mBeanServer, mbean);
            }catch (RuntimeException ex){
                LogUtil.logError(CommonLogger.getLogger(), ex, "[JMX] Internal error. {}", ex.getMessage());
            }
        }
    }

    public static void printAttributes(MBeanServer mBeanServer, ObjectName beanName) throws RuntimeException{

        MBeanInfo info = null;

        // Introspection and reflection failures are rethrown unchecked, so they reach the catch in
        // the all-beans loop above. A bean that is not registered is only logged, and the call
        // ends.
        try {
            info = mBeanServer.getMBeanInfo(beanName);
        } catch (IntrospectionException ex) {
            throw new RuntimeException(ex);
        } catch (InstanceNotFoundException ex) {
            LogUtil.logError(CommonLogger.getLogger(), ex, "[JMX] MBean not found. {}", beanName);
            return;
        } catch (ReflectionException ex) {
            throw new RuntimeException(ex);
        }

        String className = info.getClassName();
        MBeanAttributeInfo[] attrInfo = info.getAttributes();

        LogUtil.logDebug(CommonLogger.getLogger(), null, "[JMX] MBean Object [ Name: {}, Class: {}] :\n", beanName, className);

        for (MBeanAttributeInfo attr : attrInfo) {
            // Declared outside the try so the generic catch can still report which attribute
            // failed; they stay null if getName itself threw.
            String attrName=null, attrType=null;
            try {
                attrName = attr.getName();
                attrType = attr.getType();
                // A bean unregistered during the walk, or an attribute that has vanished, is
                // skipped silently. Any other failure, such as a getter throwing, is logged at
                // debug level with the attribute's name and type.
                Object value = mBeanServer.getAttribute(beanName, attrName);
                LogUtil.logDebug(CommonLogger.getLogger(), null, "\t[JMX] Attribute [ Name : {}, Type: {} Value: {} ]\n", attrName, attrType, StringUtil.getString(value));
            }catch (AttributeNotFoundException ignore){
            } catch (InstanceNotFoundException ignore) {
            } catch (Exception ex2) {
                LogUtil.logDebug(CommonLogger.getLogger(), null, "[JMX] Attribute [ Name : {}, Type: {} error: {} ]", attrName, attrType, ex2.getMessage());
            }
        }
    }

    /**
     * Returns a name-to-value map of every readable attribute, or null when the bean is not
     * registered. An attribute whose read fails is left out instead of failing the call, so the
     * map can be empty.
     */
    public static Map<String, Object> getAttributes(MBeanServer mBeanServer, ObjectName beanName) throws RuntimeException{

        MBeanInfo info = null;

        try {
            info = mBeanServer.getMBeanInfo(beanName);
        } catch (IntrospectionException ex) {
            throw new RuntimeException(ex);
        } catch (InstanceNotFoundException ex) {
            LogUtil.logError(CommonLogger.getLogger(), ex, "[JMX] MBean not found. {}", beanName);
            return null;
        } catch (ReflectionException ex) {
            throw new RuntimeException(ex);
        }

        Map<String, Object> attrMap =  new HashMap<String, Object>();
        MBeanAttributeInfo[] attrInfo = info.getAttributes();

        for (MBeanAttributeInfo attr : attrInfo) {
            String attrName = null;
            try {
                attrName = attr.getName();
                Object value = mBeanServer.getAttribute(beanName, attrName);
                attrMap.put(attrName, value);
            } catch (AttributeNotFoundException ignore) {
            } catch (InstanceNotFoundException ignore) {
            } catch (Exception ex2) {
                LogUtil.logDebug(CommonLogger.getLogger(), null, "[JMX] Attribute [ Name : {}, Type: {} error: {} ]", attrName, attr.getType(), ex2.getMessage());
            }
        }
        return attrMap;
    }

    public static Map<String, Object> getAttributes(MBeanServer mBeanServer, ObjectName beanName, String[] attributes) throws RuntimeException{

        Map<String, Object> attrMap =  new HashMap<String, Object>();
        AttributeList attributeList = null;
        try {
            // The bulk read returns only the attributes the server could read, so a requested name
            // that fails is absent from the map rather than mapped to null. A missing bean gives
            // null, and any other exception is wrapped unchecked.
            attributeList = mBeanServer.getAttributes(beanName, attributes);
        } catch (InstanceNotFoundException ex) {
            return null;
        } catch (Exception ex){
            throw new RuntimeException("Internal error.", ex);
        }

        for (Object attr : attributeList.asList()) {
            Attribute cv = (Attribute) attr;
            attrMap.put(cv.getName(), cv.getValue());
        }
        return attrMap;
    }

    /**
     * Returns null both for a missing bean and for a missing attribute, so callers cannot tell
     * these apart from an attribute whose value is null.
     */
    public static <T> T getAttribute(MBeanServer mBeanServer, ObjectName name, String attribute, Class<T> type) throws RuntimeException{

        Object value = null;
        try {
            value = mBeanServer.getAttribute(name, attribute);
        } catch (InstanceNotFoundException ex) {
            return null;
        } catch (AttributeNotFoundException ex) {
            return null;
        } catch (ReflectionException ex) {
            throw new RuntimeException("Internal error.", ex);
        } catch (MBeanException ex) {
            throw new RuntimeException("Internal error.", ex);
        }
        // The cast is unchecked because of erasure, so a value of the wrong type is not caught
        // here. It fails with a ClassCastException only where the caller uses it as T.
        return (T) value;
    }
}
