/*
 * Adapts servlet request, response and session objects to the OnHostBase operations without
 * compiling against the servlet API. Servlet types and methods are looked up by reflection through
 * the class loader of the first non-null object passed in, and the handles are cached in one
 * HttpReflector per instance. Most public methods get that reflector, check where needed that the
 * argument has the expected servlet type, and invoke the cached handle. On failure they log a
 * rate-limited error and return null, -1, 0 or false rather than throwing. getServletContextName,
 * sendResponse and redirectResponse instead look up methods on the argument's own class on every
 * call.
 */
package com.zentenia.bpmagent.http;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.OnHostBase;
import com.zentenia.bpmagent.ResponseStateCommon;
import com.zentenia.bpmcommon.util.StringUtil;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class HttpOnHost extends OnHostBase {
	
	/**
	 * Built lazily by getReflector from the first object passed in. It stays null while
	 * construction fails, so the next call tries again.
	 */
	private HttpReflector reflectorInst = null;
	
	/**
	 * Static and shared by all instances. Any reflector construction that cannot find the response
	 * getHeader or getStatus clears it. After that, getResHeader and getHttpStatus return at once
	 * without calling into the response.
	 */
	private static boolean isServlet30 = true;

	/**
	 * Time in milliseconds of the last error that logError let through. It is static, so the rate
	 * limit spans all instances.
	 */
	private static long lastErrorTime = 0;
	
	static {
		// Sets the status code inherited from OnHostBase to HTTP's not-found status.
		SC_NOT_FOUND = 404;
	}
	
	/**
	 * Holds the servlet classes and the Method and Constructor handles, resolved once from one
	 * class loader, so later calls only invoke them.
	 */
	private class HttpReflector {
		private Class<?> httpServletReqClazz = null;
		private Class<?> httpServletResClazz = null;
		private Class<?> httpSessionClazz = null;
		private Class<?> cookiClazz = null;
		
		private Method getMethodMethod = null;
		private Method getUriMethod = null;
		private Method getQueryMethod = null;
		private Method getParamValueMethod = null;
		private Method getSessionMethod = null;
		private Method getHeaderMethod = null;
		private Method getAddrMethod = null;
		private Method getCookiesMethod = null;
		private Method addCookieMethod = null;
		
		private Constructor<?> newCookieConstructor = null;
		private Method getNameMethod = null;
		private Method getValueMethod = null;
		private Method setMaxAgeMethod = null;
		
		private Method getResHeaderMethod = null;
		
		private Method getStatusMethod = null;
		private Method getContentTypeMethod = null;
		
		private Method getAttrMethod = null;
		private Method setAttrMethod = null;
		private Method invalidateMethod = null;
		private Method getIdMethod = null;
		
		private Method setTimeOutMethod = null;
		private Method getTimeOutMethod = null;
		
		/**
		 * Loads the request, cookie, response and session types from the loader of httpObj, so the
		 * handles belong to the same classes that object was loaded against. A null loader, or any
		 * missing type or method, ends in InstantiationException carrying the cause's message.
		 */
		@SuppressWarnings("unused")
		HttpReflector(Object httpObj) throws InstantiationException {
			ClassLoader loader = httpObj.getClass().getClassLoader();
			if(loader == null)
				throw new InstantiationException("Can't get loader. "+httpObj.toString());
			try {
				httpServletReqClazz = loader.loadClass("javax.servlet.http.HttpServletRequest");
				cookiClazz = loader.loadClass("javax.servlet.http.Cookie");
				
				getMethodMethod = httpServletReqClazz.getMethod("getMethod");
				getUriMethod = httpServletReqClazz.getMethod("getRequestURI");
				getQueryMethod = httpServletReqClazz.getMethod("getQueryString");
				getParamValueMethod = httpServletReqClazz.getMethod("getParameterValues", String.class);
				getSessionMethod = httpServletReqClazz.getMethod("getSession");
				getHeaderMethod = httpServletReqClazz.getMethod("getHeader", String.class);
				getAddrMethod = httpServletReqClazz.getMethod("getRemoteAddr");
				getCookiesMethod = httpServletReqClazz.getMethod("getCookies");
				
				newCookieConstructor = cookiClazz.getConstructor(String.class, String.class);
				getNameMethod = cookiClazz.getMethod("getName");
				getValueMethod = cookiClazz.getMethod("getValue");
				setMaxAgeMethod = cookiClazz.getMethod("setMaxAge", int.class);
				
				httpServletResClazz = loader.loadClass("javax.servlet.http.HttpServletResponse");
				addCookieMethod = httpServletResClazz.getMethod("addCookie", cookiClazz);
				getContentTypeMethod = httpServletResClazz.getMethod("getContentType");
				// These two lookups are optional. When either is absent, construction still
				// succeeds and only the static isServlet30 flag is cleared.
				try {
					getResHeaderMethod = httpServletResClazz.getMethod("getHeader", String.class);
					getStatusMethod = httpServletResClazz.getMethod("getStatus");
				} catch(NoSuchMethodException e) {
					isServlet30 = false;
				}
				
				httpSessionClazz = loader.loadClass("javax.servlet.http.HttpSession");
				getAttrMethod = httpSessionClazz.getMethod("getAttribute", String.class);
				setAttrMethod = httpSessionClazz.getMethod("setAttribute", String.class, Object.class);
				invalidateMethod = httpSessionClazz.getMethod("invalidate");
				getIdMethod = httpSessionClazz.getMethod("getId");
				setTimeOutMethod = httpSessionClazz.getMethod("setMaxInactiveInterval", int.class);
				getTimeOutMethod = httpSessionClazz.getMethod("getMaxInactiveInterval");
			} catch (Exception e) {
				throw new InstantiationException(e.getMessage());
			}
		}
	}
	
	/**
	 * Returns the cached reflector, creating it from httpObj on first use. A null httpObj before
	 * creation yields null. After creation the argument is ignored, so an object from another
	 * loader still gets the first handles.
	 */
	private HttpReflector getReflector(Object httpObj) {
		if(reflectorInst == null) {
			if (httpObj == null)
				return null;
			try {
				HttpReflector _reflector = new HttpReflector(httpObj);
				reflectorInst = _reflector;
			} catch (InstantiationException e) {
				logError("initialization error. {}", e.getMessage());
			}
		}
		return reflectorInst;
	}
	
	/**
	 * Looks up getServletContextName on the argument's runtime class each time. setAccessible lets
	 * the reflective call work when that class is not public. A null name, a null argument or any
	 * other failure gives null.
	 */
	@Override
	public String getServletContextName(Object servletContext) {
		try {
			Class<?> ctxClass = servletContext.getClass();
			Method getNameMethod = ctxClass.getMethod("getServletContextName");
			getNameMethod.setAccessible(true);
			Object name = getNameMethod.invoke(servletContext);
			
			if(name == null) return null;
			return (String) name;
		} catch (NoSuchMethodException e) {
			logError("internal error: {}, {} class: {}", e.getClass(), e.getMessage(),
					StringUtil.getString(servletContext));
		} catch(Exception e) {
			logError("internal error: {}, {} class: {}", e.getClass(), e.getMessage(),
					StringUtil.getString(servletContext));
		}
		return null;
	}
	

	/**
	 * Returns the HTTP method name. It returns null when the argument is not a request of the
	 * cached servlet type or the call fails.
	 */
	@Override
	public String getMethod(Object req) {
		HttpReflector reflector = this.getReflector(req);
		if(reflector == null) return null;
		try {
			if (!reflector.httpServletReqClazz.isInstance(req)) {
				logError("wrong argument. arg: {}", 
						StringUtil.getString(req));
				return null;
			}
			return (String)reflector.getMethodMethod.invoke(req);
			
		} catch (Exception e) {
			logError("internal error: {}. arg: {}", e.getMessage(), StringUtil.getString(req));
		}
		return null;
	}

	/**
	 * Uses the same type guard as getMethod and returns the named request header, or null.
	 */
	@Override
	public String getHeader(Object req, String name) {
		HttpReflector reflector = this.getReflector(req);
		if (reflector == null) return null;
		try {
			if (!reflector.httpServletReqClazz.isInstance(req)) {
				logError("wrong argument. arg: {}", 
						StringUtil.getString(req));
				return null;
			}
			return (String)reflector.getHeaderMethod.invoke(req, name);
		} catch (Exception e) {
			logError("internal error: {}. arg: {}", e.getMessage(), StringUtil.getString(req));
		}
		return null;
	}

	/**
	 * Reads a header already set on the response. It returns null at once when the response API
	 * lacked getHeader, as recorded in isServlet30.
	 */
	public String getResHeader(Object res, String name) {
		if(!isServlet30) return null;
		HttpReflector reflector = this.getReflector(res);
		if (reflector == null) return null;
		try {
			if (!reflector.httpServletResClazz.isInstance(res)) {
				logError("wrong argument. arg: {}", 
						StringUtil.getString(res));
				return null;
			}
			return (String)reflector.getResHeaderMethod.invoke(res, name);
		} catch (Exception e) {
			logError("internal error: {}. arg: {}", e.getMessage(), StringUtil.getString(res));
		}
		return null;
	}
	
	/**
	 * getRemoteAddr checks these headers in this order. The first one holding a usable address is
	 * used in place of the socket address.
	 */
	private static final String[] proxyHeaders = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP"
			, "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR", "X-Real-IP", "X-RealIP", "X-ProxyUser-Ip" };
	
	/**
	 * Returns the request URI with '//' pairs collapsed and every path parameter starting at ';'
	 * removed, together with the raw query string. A null URI from the request ends in the catch
	 * block and gives null.
	 */
	@Override
	public HttpRequestInfo getRequestURI(Object req) {
		HttpReflector reflector = this.getReflector(req);
		if (reflector == null) return null;
		try {
			if (!reflector.httpServletReqClazz.isInstance(req)) {
				logError("wrong argument. arg: {}", 
						StringUtil.getString(req));
				return null;
			}
			Object uriObj = reflector.getUriMethod.invoke(req);
			Object queryObj = reflector.getQueryMethod.invoke(req);
			
			// replaceAll matches pairs left to right without rescanning, so '///a' becomes '//a'.
			String uri = ((String)uriObj).replaceAll("//", "/");
			int segIdx = uri.indexOf(';');
			if(segIdx > -1) {
				StringBuilder newUri = new StringBuilder(uri.substring(0, segIdx));
				final int length = uri.length();
				// sw 1 skips characters up to the next '/', keeps that '/' and switches to sw 0.
				// sw 0 copies characters until a ';' starts another parameter. Example:
				// '/a;jsessionid=x/b;v=1' keeps '/a', skips to '/', copies '/b', then skips
				// ';v=1', giving '/a/b'.
				int sw = 1;
				while(++segIdx < length) {
					char c = uri.charAt(segIdx);
					switch(sw) {
					case 0:
						if(c == ';') sw = 1;	// parameter should be ignored until /
						else newUri.append(c);
						break;
					case 1:	// looking for /
						if(c == '/') {
							sw = 0;
							newUri.append(c);
						}
						break;
					}
				}
				uri = newUri.toString();
			}
			HttpRequestInfo httpUri = new HttpRequestInfo();
			httpUri.uri = uri;
			httpUri.query = (String)queryObj; 
			return httpUri;
			
		} catch (Exception e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(req));
		}
		return null;
	}

	@Override
	public String getRemoteAddr(Object req) {
		HttpReflector reflector = this.getReflector(req);
		if (reflector == null) return null;
		
		try {
			if(proxyHeaders != null) {
				for(String header: proxyHeaders) {
					String value = (String)reflector.getHeaderMethod.invoke(req, header);
					if (value == null || value.length() <= 0)
						continue;
					
					int idx = value.indexOf(",");
					String hdAddr;
					if (idx < 0) {
						hdAddr = value.trim();
					} else {
						hdAddr = value.substring(0, idx).trim();
					}
					if (hdAddr.equalsIgnoreCase("unknown"))
						continue;
					
					return hdAddr;
				}
			}
			Object addr = reflector.getAddrMethod.invoke(req);
			if(addr == null) 
				return null;
			return (String)addr;
			
		} catch (Exception e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(req));
		}
		return null;
	}
	
	/**
	 * Returns the response status, or -1 when getStatus was not found, the reflector is missing or
	 * the call fails. Catching Throwable turns even Errors into -1.
	 */
	@Override
	public int getHttpStatus(Object res) {
		if(!isServlet30) return -1;
		HttpReflector reflector = this.getReflector(res);
		if (reflector == null) return -1;
		try {
			Object status = reflector.getStatusMethod.invoke(res);
			if(status == null) return -1;
			return (Integer)status;
		} catch(Throwable e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(res));
		}
		return -1;
	}
	
	/**
	 * Returns the response content type as a string, or null when none is set or the call fails.
	 */
	@Override
	public String getContentType(Object res) {
		HttpReflector reflector = this.getReflector(res);
		if (reflector == null) return null;
		try {
			Object type = reflector.getContentTypeMethod.invoke(res);
			if(type == null) return null;
			return type.toString();
		} catch(Throwable e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(res));
		}
		return null;
	}
	
	/**
	 * Fixed cookie name that carries the user id between setUserId and getUserId.
	 */
	private static final String userIdCookieName = "fec3fe3b-123e-4583-b047-6bfe3210ee28"; 
	
	/**
	 * Scans the request's cookies and returns the value of the first one named userIdCookieName.
	 * No cookies, an empty array or no match gives null.
	 */
	@Override
	public String getUserId(Object req) {
		HttpReflector reflector = this.getReflector(req);
		if (reflector == null) return null;
		
		try {
			Object cookies = reflector.getCookiesMethod.invoke(req);
			if(cookies != null) {
				Object[] cookiesObj = (Object[])cookies;
				if(cookiesObj.length > 0) {
					for(Object c : cookiesObj) {
						if(userIdCookieName.equals(reflector.getNameMethod.invoke(c))) {
							return (String)reflector.getValueMethod.invoke(c);
						}
					}
				}
			}
		} catch (Exception e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(req));
		}
		return null;
	}
	
	/**
	 * Adds a cookie named userIdCookieName holding userId. Its max age is Integer.MAX_VALUE
	 * seconds, the largest an int allows.
	 */
	@Override
	public void setUserId(Object res, String userId) {
		HttpReflector reflector = this.getReflector(res);
		if (reflector == null) return;
		try {
			Object cookiObj = reflector.newCookieConstructor.newInstance(userIdCookieName, userId);
			reflector.setMaxAgeMethod.invoke(cookiObj, Integer.MAX_VALUE);
			reflector.addCookieMethod.invoke(res, cookiObj);
		} catch (Exception e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(res));
		}
	}

	/**
	 * Returns null whatever the arguments. The two methods below likewise return null and false.
	 */
	@Override
	public Map<String, String[]> processE2EResult(Object req, Object res) {
		return null;
	}

	@Override
	public ResponseStateCommon startE2E(long trId, Object req, Object res, boolean showFmlog,
			boolean insertTrInfoHeader, boolean insertTrInfoElem, boolean autoReportHtml, boolean autoReportAjax) {
		return null;
	}

	@Override
	public boolean respondToE2EReport(Object res, long id) {
		return false;
	}
	
	/**
	 * Returns every value of the named parameter as getParameterValues gives them, or null when
	 * the parameter is absent or the call fails.
	 */
	@Override
	public String[] getParameters(Object req, String paramName) {
		HttpReflector reflector = this.getReflector(req);
		if (reflector == null) return null;
		try {
			Object params = reflector.getParamValueMethod.invoke(req, paramName);
			if(params == null) return null;
			return (String[])params;
		} catch (Exception ie) {
			logError("internal error: {}, {} class: {}", ie.getClass(),
					ie.getMessage(), StringUtil.getString(req));
		}
		return null;
	}
	
	/**
	 * Fetches the session attribute. When getterName is given, it calls that public no-argument
	 * method on the attribute and converts the result. If the getter is missing or throws, the
	 * attribute itself is converted instead.
	 */
	@Override
	public String getSessionAttribute(Object obj, String attrName, String getterName) {
		try {
			Object attrObj = getSessionAttribute(obj, attrName);
			if(attrObj != null && getterName != null) {
				try {
					Method getValue = attrObj.getClass().getMethod(getterName);
					Object rtnObj = getValue.invoke(attrObj);
					return toString(rtnObj);
				} catch(Exception ee) { }
			}
			return toString(attrObj);
		} catch (Exception e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(obj));
		}
		return null;
	}
	
	/**
	 * Drops the message when another error passed less than 10 000 ms ago. A call failing on every
	 * request therefore writes at most one error per 10 seconds.
	 */
	private void logError(String format, Object... args) {
		long now = System.currentTimeMillis();
		if(now - lastErrorTime < 10000) return;
		lastErrorTime = now;
		BpmBase.instance.error(format, args);
	}
	
	/**
	 * Strings pass through and Numbers use toString. Any other type gives its class name, so a
	 * Date yields 'java.util.Date', not its value.
	 */
	private String toString(Object value) {
		if(value == null) return null;
		if(value instanceof String) return (String)value; 
		if(value instanceof Number) return value.toString();
		return value.getClass().getName();
	}

	/**
	 * Writes text to the response through methods looked up on its runtime class, then flushes the
	 * buffer. The writer is closed in finally even on failure. A missing method is logged through
	 * the rate limit, and any other failure is logged directly through BpmBase. Both cases return
	 * false.
	 */
	@Override
	public boolean sendResponse(Object res, String text) {
		PrintWriter out = null;
		boolean rtn = true;
		try {
			Class<?> resClass = res.getClass();
			Method setContentType = resClass.getMethod("setContentType", String.class);
			Method getWriter = resClass.getMethod("getWriter");
			
			// The content type and charset are set before getWriter, so the writer encodes in
			// UTF-8.
			setContentType.invoke(res, "text/html; charset=utf-8");
			out = (PrintWriter)getWriter.invoke(res);
			
			out.write(text);
			
			Method flushBuffer = resClass.getMethod("flushBuffer");
			flushBuffer.invoke(res);
		} catch(NoSuchMethodException e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(res));
			rtn = false;
		} catch(Exception e) {
			BpmBase.instance.error("transfer error. {}. arg: {}", e.getMessage(), StringUtil.getString(res));
			rtn = false;
		} finally {
			if(out != null) out.close();
		}
		return rtn;
	}

	/**
	 * Calls sendRedirect found on the response's own class. It returns true only when that call
	 * returned normally.
	 */
	@Override
	public boolean redirectResponse(Object res, String uri) {
		try {
			Class<?> resClass = res.getClass();
			Method sendRedirect = resClass.getMethod("sendRedirect", String.class);
			sendRedirect.invoke(res, uri);
		} catch(NoSuchMethodException e) {
			logError("internal error: {}, {} class: {}", e.getClass(),
					e.getMessage(), StringUtil.getString(res));
			return false;
		} catch(Exception ie) {
			BpmBase.instance.error("redirection error: {} uri: {}", ie.getMessage(), uri);
			return false;
		}
		return true;
	}

	/**
	 * The session methods below share one dispatch. A request is resolved through getSession(),
	 * which creates a session when none exists. A session is used as given, and any other type is
	 * ignored. Here the timeout is passed to setMaxInactiveInterval in seconds.
	 */
	@Override
	public void setSessionTimeOut(Object obj, int timeout) {
		HttpReflector reflector = this.getReflector(obj);
		if (reflector == null) return;
		try {
			Object session;
			if (reflector.httpServletReqClazz.isInstance(obj)) {
				session = reflector.getSessionMethod.invoke(obj);
			} else if(reflector.httpSessionClazz.isInstance(obj)) {
				session = obj;
			} else {
				return;
			}
			if(session == null) return;
			
			reflector.setTimeOutMethod.invoke(session, timeout);
		} catch(Exception ie) {
			logError("internal error: {}, {} class: {}", ie.getClass(),
					ie.getMessage(), StringUtil.getString(obj));
		}
	}
	
	/**
	 * Returns the max inactive interval. It returns 0 when the object is neither request nor
	 * session, the session is null or the call fails, so 0 alone does not tell these cases from a
	 * real zero.
	 */
	public int getSessionTimeOut(Object obj) {
		HttpReflector reflector = this.getReflector(obj);
		if (reflector == null) return 0;
		try {
			Object session;
			if (reflector.httpServletReqClazz.isInstance(obj)) {
				session = reflector.getSessionMethod.invoke(obj);
			} else if(reflector.httpSessionClazz.isInstance(obj)) {
				session = obj;
			} else {
				return 0;
			}

			if(session == null) return 0;
			
			return (Integer)reflector.getTimeOutMethod.invoke(session);
		} catch(Exception ie) {
			logError("internal error: {}, {} class: {}", ie.getClass(),
					ie.getMessage(), StringUtil.getString(obj));
		}
		return 0;
	}
	
	/**
	 * Returns the session id, or null.
	 */
	@Override
	public String getSessionId(Object obj) {
		HttpReflector reflector = this.getReflector(obj);
		if (reflector == null) return null;
		try {
			Object session;
			if (reflector.httpServletReqClazz.isInstance(obj)) {
				session = reflector.getSessionMethod.invoke(obj);
			} else if(reflector.httpSessionClazz.isInstance(obj)) {
				session = obj;
			} else {
				return null;
			}

			if(session == null) return null;
			
			return (String)reflector.getIdMethod.invoke(session);
		} catch(Exception ie) {
			logError("internal error: {}, {} class: {}", ie.getClass(),
					ie.getMessage(), StringUtil.getString(obj));
		}
		return null;
	}

	/**
	 * Returns the raw attribute object, which the three-argument overload then converts to text.
	 */
	@Override
	public Object getSessionAttribute(Object obj, String attrName) {
		HttpReflector reflector = this.getReflector(obj);
		if (reflector == null) return null;
		try {
			Object session;
			if (reflector.httpServletReqClazz.isInstance(obj)) {
				session = reflector.getSessionMethod.invoke(obj);
			} else if(reflector.httpSessionClazz.isInstance(obj)) {
				session = obj;
			} else {
				return null;
			}

			if(session == null) return null;
			
			return reflector.getAttrMethod.invoke(session, attrName);
		} catch(Exception ie) {
			logError("internal error: {}, {} class: {}", ie.getClass(),
					ie.getMessage(), StringUtil.getString(obj));
		}
		return null;
	}

	/**
	 * Stores attrObj under attrName in the resolved session. Objects of other types are ignored.
	 */
	@Override
	public void setSessionAttribute(Object obj, String attrName, Object attrObj) {
		HttpReflector reflector = this.getReflector(obj);
		if (reflector == null) return;
		try {
			Object session;
			if (reflector.httpServletReqClazz.isInstance(obj)) {
				session = reflector.getSessionMethod.invoke(obj);
			} else if(reflector.httpSessionClazz.isInstance(obj)) {
				session = obj;
			} else {
				return;
			}

			if(session == null) return;
			
			reflector.setAttrMethod.invoke(session, attrName, attrObj);
		} catch(Exception ie) {
			logError("internal error: {}, {} class: {}", ie.getClass(),
					ie.getMessage(), StringUtil.getString(obj));
		}
	}

	/**
	 * For a request, getSession() may first create a session that is then invalidated at once.
	 */
	@Override
	public void invalidateSession(Object obj) {
		HttpReflector reflector = this.getReflector(obj);
		if (reflector == null) return;
		try {
			Object session;
			if (reflector.httpServletReqClazz.isInstance(obj)) {
				session = reflector.getSessionMethod.invoke(obj);
			} else if(reflector.httpSessionClazz.isInstance(obj)) {
				session = obj;
			} else {
				return;
			}

			if(session == null) return;
			
			reflector.invalidateMethod.invoke(session);
		} catch(Exception ie) {
			logError("internal error: {}, {} class: {}", ie.getClass(),
					ie.getMessage(), StringUtil.getString(obj));
		}
	}
}
