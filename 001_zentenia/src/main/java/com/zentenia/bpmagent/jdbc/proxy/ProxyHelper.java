/*
 * Builds dynamic proxies that put the BpmBase tracing handlers in front of JDBC objects. Each
 * typed wrapper method creates the matching handler bound to the original object and passes it,
 * together with the object's concrete class, to getWrapperProxy. getWrapperProxy looks up or
 * creates a proxy constructor and caches it per class, so the proxy class is generated once per
 * driver class. A null result from getWrapperProxy makes the wrapper return the original,
 * unproxied object.
 */
package com.zentenia.bpmagent.jdbc.proxy;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.util.BpmClassHelper;
import com.zentenia.bpmcommon.cache.BpmCache;
import com.zentenia.bpmcommon.cache.BpmCacheFactory;
import com.zentenia.bpmcommon.exception.CreationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

public class ProxyHelper {
	
	/**
	 * Maps each concrete class to its proxy constructor; a null value marks a class for which no
	 * proxy could be made.
	 */
	private static final BpmCache<Class<?>, Constructor<?>> cache =
			BpmCacheFactory.getInstance().getCache("ProxyCache", 10, 1000);
	
	BpmCacheFactory factory = BpmCacheFactory.getInstance();
	
	/**
	 * A data source whose class was earlier stored as unproxyable comes back as itself. Any
	 * CreationException is rethrown with the type named in front of the original message.
	 */
	public static DataSource getDataSourceWrapper(DataSource orgDs) throws CreationException {
		try {
			Object proxy = getWrapperProxy(orgDs.getClass(), new BpmProxyDataSourceHandler(orgDs));
			
			if(proxy == null) {
				return orgDs;
			}
			
			return (DataSource) proxy;
		
		}catch(CreationException e) {
			throw new CreationException("Failed to create proxy for DataSource." + e.getMessage() , e);
		}
	}
	
	public static Connection getConnectionWrapper(Connection orgConn) throws CreationException {
		try {
			Object proxy = getWrapperProxy(orgConn.getClass(), new BpmProxyConnectionHandler(orgConn));
			
			if(proxy == null) {
				return orgConn;
			}
			
			return (Connection) proxy;
		
		}catch(CreationException e) {
			throw new CreationException("Failed to create proxy for Connection." + e.getMessage() , e);
		}
	}
	
	public static Statement getStatementWrapper(Statement orgStmt) throws CreationException {
		try {
			Object proxy = getWrapperProxy(orgStmt.getClass(), new BpmProxyStatementHandler(orgStmt));
			
			if(proxy == null) {
				return orgStmt;
			}
			
			return (Statement) proxy;
		
		}catch(CreationException e) {
			throw new CreationException("Failed to create proxy for Statement." + e.getMessage(), e);
		}
	}
	
	public static PreparedStatement getPStatementWrapper(PreparedStatement orgStmt) throws CreationException {
		try {
			Object proxy = getWrapperProxy(orgStmt.getClass(), new BpmProxyPStatementHandler(orgStmt));
			
			if(proxy == null) {
				return orgStmt;
			}
			
			return (PreparedStatement) proxy;
		
		}catch(CreationException e) {
			throw new CreationException("Failed to create proxy for PStatement." + e.getMessage() , e);
		}
	}
	
	public static CallableStatement getCStatementWrapper(CallableStatement orgStmt) throws CreationException {
		try {
			Object proxy = getWrapperProxy(orgStmt.getClass(), new BpmProxyCStatementHandler(orgStmt));
			
			if(proxy == null) {
				return orgStmt;
			}
			
			return (CallableStatement) proxy;
		
		}catch(CreationException e) {
			throw new CreationException("Failed to create proxy for CStatement." + e.getMessage() , e);
		
		}
	}
	
	public static ResultSet getResultSetWrapper(ResultSet orgRs) throws CreationException {
		
		try {
			Object proxy = getWrapperProxy(orgRs.getClass(), new BpmProxyResultSetHandler(orgRs));
			
			if(proxy == null) {
				return orgRs;
			}
			
			return (ResultSet) proxy;
		
		}catch(CreationException e) {
			throw new CreationException("Failed to create proxy for ResultSet." + e.getMessage() , e);
		}
	}

	/**
	 * On a cache miss it collects the interfaces BpmClassHelper reports for the class, generates a
	 * proxy class in the target's own class loader, and keeps its InvocationHandler constructor.
	 */
	public static Object getWrapperProxy(Class<?> orgClass, InvocationHandler handler) throws CreationException{

		Constructor<?> constructor = cache.get(orgClass);

		if(constructor == null) {
			// a cached null entry means no proxy can be built for this class
			if (cache.isContain(orgClass)) {
				return null;
			}

			try {
				Class<?>[] ifs = BpmClassHelper.getAllInterface(orgClass);

				if (ifs != null) {
					Class<?> proxyClass = Proxy.getProxyClass(orgClass.getClassLoader(), ifs);

					if (proxyClass != null) {
						constructor = proxyClass.getConstructor(InvocationHandler.class);
					}
				}
			} catch (Exception e) {
				throw new CreationException(String.format("Cannot create proxy class. %s", orgClass), e);
			} finally {

				// The outcome is stored even when creation threw, with null standing for failure.
				// The first attempt for such a class throws CreationException, and later attempts
				// return null so the wrappers fall back to the original object. A registration is
				// logged only when putIfAbsent reports no earlier entry.
				if (cache.putIfAbsent(orgClass, constructor) == null) {
					BpmBase.instance.info("Proxy is registered. {}. target: {}", constructor, orgClass);
				}
			}
		}

		// Reached with null on the first failed attempt for a class, when the interface lookup
		// gave null or no proxy class came back.
		if(constructor == null) {
			throw new CreationException(String.format("Cannot create proxy class. %s", orgClass));
		}

		try {
			// Each call gets a fresh proxy instance bound to the given handler; only the
			// constructor is shared.
			return constructor.newInstance(handler);
		}catch (Exception e){
			throw new CreationException(
					String.format("Cannot create proxy object. %s target: %s", e.getMessage(), orgClass), e);
		}
	}


}
