/*
 * Wraps servlet requests, responses and sessions, which arrive as plain Object, so the agent can
 * read URIs, client addresses, headers, status, cookies and session data. Most accessors cast
 * their argument and, on a wrong type, log through the throttled logError and return null, -1, 0
 * or false instead of throwing. The static isServlet30 flag is shared by all instances: once a
 * Servlet 3.0 response method turns out to be missing, later calls skip it. processE2EResult
 * detects report requests and answers them with 204, while startE2E wraps ordinary
 * request/response pairs in a ResponseState2.
 */
package com.zentenia.bpm.onhost;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.OnHostBase;
import com.zentenia.bpmagent.ResponseStateCommon;
import com.zentenia.bpmcommon.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OnHost extends OnHostBase {
/**
 * Name of the cookie that holds the user id; getUserId and setUserId must use the same name so a
 * value written by one is found by the other.
 */
final static String COOKIE_NAME= "fec3fe3b-123e-4583-b047-6bfe3210ee28";

	static {
		// Copies the servlet API's 404 code into the inherited static field when the class loads.
		SC_NOT_FOUND= HttpServletResponse.SC_NOT_FOUND;
	}

	/**
	 * Cleared the first time getHeader or getStatus on the response throws NoSuchMethodError, as
	 * they do on containers older than Servlet 3.0; after that getResHeader returns null and
	 * getHttpStatus returns -1 without trying again.
	 */
	private static boolean isServlet30= true;

	public String getServletContextName(Object servletContext) {
		try {
			ServletContext sc= (ServletContext)servletContext;
			return sc.getServletContextName();
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", servletContext);
		}
		return null;
	}

	public String getMethod(Object req) {
		try {
			return ((HttpServletRequest)req).getMethod();
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", req);
		}
		return null;
	}

	public String getHeader(Object req, String name) {
		try {
			return ((HttpServletRequest)req).getHeader(name);
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", req);
		}
		return null;
	}

	public String getResHeader(Object res, String name) {
		if(isServlet30 && res != null) {
			try {
				return ((HttpServletResponse)res).getHeader(name);
			} catch (ClassCastException ce) {
				logError("wrong argument. {}", res);
			} catch (NoSuchMethodError e) {
				isServlet30= false;
			}
		}
		return null;
	}

	public HttpRequestInfo getRequestURI(Object req) {
		HttpServletRequest hsr;
		try {
			hsr= (HttpServletRequest)req;
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", req);
			return null;
		}
		// Doubled slashes are collapsed before path parameters are stripped, so segments are split
		// on single slashes.
		String uri= hsr.getRequestURI().replaceAll("//", "/");
		// uriから各セグメントのパスパラメータ(;以降)を除去する
		int segIdx= uri.indexOf(';');
		if (segIdx > -1) {
			// Two-state scan: in MATCH_SLASH every character up to the next '/' is dropped, and in
			// NOT_PARAM characters are copied until a ';' starts a parameter. Example:
			// "/a;jsessionid=x/b;v=1/c" keeps "/a", skips ";jsessionid=x", copies "/b", skips
			// ";v=1" and copies "/c", giving "/a/b/c".
			final int SW_NOT_PARAM= 0;
			final int SW_MATCH_SLASH= 1;
			int sw= SW_MATCH_SLASH;
			StringBuffer newUri= new StringBuffer(uri.substring(0, segIdx));
			int length= uri.length();
			// Starts just after the first ';', already in MATCH_SLASH, because everything before
			// it was copied.
			for (segIdx++; segIdx < length; segIdx++) {
				char c= uri.charAt(segIdx);
				switch (sw) {
				case SW_NOT_PARAM:
					if (c == ';') {
						sw= SW_MATCH_SLASH;
						continue;
					}
					newUri.append(c);
					break;
				case SW_MATCH_SLASH:
					// A parameter in the last segment has no closing '/', so the rest of the URI
					// is dropped.
					if (c == '/') {
						sw= SW_NOT_PARAM;
						newUri.append(c);
					}
					break;
				}
			}
			uri= newUri.toString();
		}
		HttpRequestInfo httpUri= new HttpRequestInfo();
		httpUri.uri= uri;
		// The query string is kept unchanged and is null when the request has none.
		httpUri.query= hsr.getQueryString();
		return httpUri;
	}

// 実アドレスを求めるために参照するHTTPヘッダを示す文字列の配列。
	private static String[] proxyHeaders= new String[] {
		"X-Forwarded-For",
		"Proxy-Client-IP",
		"WL-Proxy-Client-IP",
		"HTTP_CLIENT_IP",
		"HTTP_X_FORWARDED_FOR",
		"X-Real-IP",
		"X-RealIP",
		"X-ProxyUser-Ip" };

	public String getRemoteAddr(Object req) {
		HttpServletRequest hsr;
		try {
			hsr= (HttpServletRequest)req;
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", req);
			return null;
		}
		String[] rph= proxyHeaders;
		if (rph != null) {
			for (String header : rph) {
				String value= hsr.getHeader(header);
				if (value != null && value.length() > 0) {
					int idx= value.indexOf(",");
					String hdAddr;
					if (idx < 0) {
						hdAddr= value.trim();
					} else {
						hdAddr= value.substring(0, idx).trim();
					}
					// An "unknown" entry does not end the search; the next header is tried.
					if (!hdAddr.equalsIgnoreCase("unknown")) {
						return hdAddr;
					}
				}
			}
		}
		return hsr.getRemoteAddr();
	}

	/**
	 * Returns -1 whenever no status can be read: null or wrong-type response, a pre-3.0 container,
	 * or any other failure.
	 */
	public int getHttpStatus(Object res) {
		try {
			if(isServlet30 && res != null) {
				HttpServletResponse hsr= (HttpServletResponse)res;
				return hsr.getStatus();
			}
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", res);
		} catch (NoSuchMethodError e) {
			isServlet30= false;
		} catch (Throwable e) {
			// Unlike logError, this path is not throttled.
			BpmBase.instance.error("trace error. {}", e.toString());
		}
		return -1;
	}

	public String getContentType(Object res) {
		try {
			if (res == null) {
				return null;
			}
			HttpServletResponse hsr= (HttpServletResponse)res;
			String type= hsr.getContentType();
			if (type == null) {
				return null;
			}
			return type;
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", res);
		} catch (Throwable e) {
			BpmBase.instance.error("trace error. {}", e.toString());
		}
		return null;
	}

	/**
	 * Returns null when the request has no cookies, none has the expected name, or the argument is
	 * not a request.
	 */
	public String getUserId(Object req) {
		try {
			HttpServletRequest hsr= (HttpServletRequest)req;
			Cookie[] cookies= hsr.getCookies();
			if (cookies == null) {
				return null;
			}
			for (Cookie c : cookies) {
				if(COOKIE_NAME.equals(c.getName())) {
					return c.getValue();
				}
			}
			return null;
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", req);
		} catch (Exception e) {
			BpmBase.instance.error("trace error. {}", e.toString());
		}
		return null;
	}
	
	public void setUserId(Object res, String userId) {
		try {
			HttpServletResponse hsr= (HttpServletResponse)res;
			Cookie c= new Cookie(COOKIE_NAME, userId);
			// A max age of Integer.MAX_VALUE seconds keeps the cookie for as long as the browser
			// allows.
			c.setMaxAge(Integer.MAX_VALUE);
			hsr.addCookie(c);
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", res);
		} catch (Exception e) {
			BpmBase.instance.error("trace error. {}", e.toString());
		}
	}


	/**
	 * Treats a request as an end-to-end report if its method is ZAPMFMREPORT (any case) or it
	 * carries the Zenius-APM-FMReport header. For such a request it returns the parameter map and
	 * replies 204; for any other request it returns null and leaves the response alone.
	 */
	public Map<String,String[]> processE2EResult(Object req, Object res) {
		try {
			HttpServletRequest hsr= (HttpServletRequest)req;

			String method= hsr.getMethod();
			if (method != null && method.equalsIgnoreCase("ZAPMFMREPORT")
			|| hsr.getHeader("Zenius-APM-FMReport") != null) {
				HttpServletResponse hsres= (HttpServletResponse)res;
				Map<String,String[]> result= hsr.getParameterMap();
				hsres.setStatus(HttpServletResponse.SC_NO_CONTENT); // 204
				try {
					// Flushing commits the 204 status at once.
					hsres.flushBuffer();
				} catch (IOException e) {
					// フラッシュの失敗は無視する
				}
				return result;
			}
			return null;
		} catch (ClassCastException ce) {
			BpmBase.instance.error("what is this req/res? {} {}", req, res);
			return null;
		}
	}

	/**
	 * Both arguments are type-checked before the wrapper is built; a mismatch is logged with the
	 * transaction id and gives null.
	 */
	public ResponseStateCommon startE2E(long trId, Object req, Object res, boolean showFmlog,
		boolean insertTrInfoHeader, boolean insertTrInfoElem, boolean autoReportHtml, boolean autoReportAjax) {
		if (!(req instanceof HttpServletRequest)) {
			BpmBase.instance.error("internal error. req: {}. {}",
				(req == null ? "<null>" : req.getClass().toString()), trId);
			return null;
		}
		if (!(res instanceof HttpServletResponse)) {
			BpmBase.instance.error("internal error. res: {}. {}",
				(res == null ? "<null>" : res.getClass().toString()), trId);
			return null;
		}
		HttpServletRequest hreq= (HttpServletRequest)req;
		HttpServletResponse hres= (HttpServletResponse)res;
		return new ResponseState2(trId, hreq, hres, showFmlog, insertTrInfoHeader,
			insertTrInfoElem, autoReportHtml, autoReportAjax);
	}
	
	public boolean respondToE2EReport(Object res, long id) {
		try {
			if (res == null) {
				BpmBase.instance.error("should not happen. res == null");
				return false;
			}
			HttpServletResponse hsr= (HttpServletResponse)res;
			hsr.setStatus(HttpServletResponse.SC_NO_CONTENT); // 204
			return true;
		} catch (ClassCastException ce) {
			// res is non-null here because the null case returned above.
			BpmBase.instance.error("should not happen. res: {}", res.getClass());
			return false;
		} catch (Throwable e) {
			BpmBase.instance.info("while responding to E2EReport. {} {}", id, e.toString());
			return false;
		}
	}
	

	public String[] getParameters(Object req, String paramName) {
		try {
			return ((HttpServletRequest)req).getParameterValues(paramName);
		} catch (ClassCastException ce) {
			logError("wrong argument. {}", req);
		}
		return null;
	}

	/**
	 * getSession() creates a session when the request has none, so reading an attribute can start
	 * a session.
	 */
	public Object getSessionAttribute(Object obj, String attrName) {
		HttpSession session;
		if (obj instanceof HttpServletRequest) {
			session= ((HttpServletRequest)obj).getSession();
		} else if (obj instanceof HttpSession) {
			session= (HttpSession)obj;
		} else {
			logError("wrong argument. {}", obj);
			return null;
		}
		return session.getAttribute(attrName);
	}

	public void setSessionAttribute(Object obj, String attrName, Object attrObj) {
		HttpSession session;
		if (obj instanceof HttpServletRequest) {
			session= ((HttpServletRequest)obj).getSession();
		} else if (obj instanceof HttpSession) {
			session= (HttpSession)obj;
		} else {
			logError("wrong argument. {}", obj);
			return;
		}
		session.setAttribute(attrName, attrObj);
	}

	/**
	 * When getterName is given, calls that public no-argument method on the attribute and converts
	 * its result; if the call fails, it falls back to converting the attribute itself.
	 */
	public String getSessionAttribute(Object obj, String attrName, String getterName) {
		HttpSession session;
		if (obj instanceof HttpServletRequest) {
			session= ((HttpServletRequest)obj).getSession();
		} else if (obj instanceof HttpSession) {
			session= (HttpSession)obj;
		} else {
			logError("wrong argument. {}", obj);
			return null;
		}
		Object attrObj= session.getAttribute(attrName);
		if(attrObj != null && getterName != null) {
			try {
				Method getter= attrObj.getClass().getMethod(getterName);
				Object rtnObj= getter.invoke(attrObj);
				return toString(rtnObj);
			} catch (Exception e) {
				// 取れなかったら文字列で返す
				BpmBase.instance.error("Method does not exist or cannot be executed. {}", obj);
			}
		}
		return toString(attrObj);
	}

	/**
	 * Only Strings and Numbers keep their value; any other object becomes its class name. Example:
	 * Integer 42 gives "42", and an ArrayList gives "java.util.ArrayList".
	 */
	private String toString(Object value) {
		if(value == null) {
			return null;
		}
		if(value instanceof String) {
			return (String)value;
		}
		if(value instanceof Number) {
			return value.toString();
		}
		return value.getClass().getName();
	}

	public String getSessionId(Object obj) {
		HttpSession session;
		if (obj instanceof HttpServletRequest) {
			session= ((HttpServletRequest)obj).getSession();
		} else if (obj instanceof HttpSession) {
			session= (HttpSession)obj;
		} else {
			logError("wrong argument. {}", obj);
			return null;
		}
		return session.getId();
	}
	
	/**
	 * The timeout is in seconds; as with the servlet API, a negative value means the session never
	 * times out.
	 */
	public void setSessionTimeOut(Object obj,int timeout) {
		HttpSession session;
		if (obj instanceof HttpServletRequest) {
			session= ((HttpServletRequest)obj).getSession();
		} else if (obj instanceof HttpSession) {
			session= (HttpSession)obj;
		} else {
			logError("wrong argument. {}", obj);
			return;
		}
		session.setMaxInactiveInterval(timeout);
	}
	
	public int getSessionTimeOut(Object obj) {
		HttpSession session;
		if (obj instanceof HttpServletRequest) {
			session= ((HttpServletRequest)obj).getSession();
		} else if (obj instanceof HttpSession) {
			session= (HttpSession)obj;
		} else {
			logError("wrong argument. {}", obj);
			return 0;
		}
		return session.getMaxInactiveInterval();
	}
	
	public void invalidateSession(Object obj) {
		HttpSession session;
		if (obj instanceof HttpServletRequest) {
			session= ((HttpServletRequest)obj).getSession();
		} else if (obj instanceof HttpSession) {
			session= (HttpSession)obj;
		} else {
			logError("wrong argument. {}", obj);
			return;
		}
		session.invalidate();
	}

	/**
	 * Shared by all instances, so the 10-second window covers every caller of logError.
	 */
	private static long lastErrorTime= 0;

	/**
	 * Logs at most one message per 10 seconds and drops the rest. Example: errors at 0 s, 4 s and
	 * 11 s log the first and third.
	 */
	private void logError(String format, Object... args) {
		long now= System.currentTimeMillis();
		if (now - lastErrorTime < 10*1000) {
			return;
		}
		lastErrorTime= now;
		BpmBase.instance.error(format, args);
	}
	
	/**
	 * 内容：リクエストによってレスポンスを出力
	 */
	public boolean sendResponse(Object res, String text){
		PrintWriter out = null;
		try {
			ServletResponse hsres= (HttpServletResponse)res;
			// The content type and charset must be set before getWriter, or the writer is not
			// created with UTF-8.
			hsres.setContentType("text/html; charset=utf-8");
			out = hsres.getWriter();
			out.write(text);
			hsres.flushBuffer();

			return true;
		} catch (ClassCastException ce){
			logError("wrong argument. {}", res);
			return false;
		} catch (IOException ie){
			BpmBase.instance.error("transfer error: {}", ie.getMessage());
			return false;
		} catch (Exception e) {
			BpmBase.instance.error("internal error: {}", e.getMessage());
			return false;
		} finally { 
			// The writer is closed even when writing fails, which also ends the response body.
			if(out != null) out.close();
		}
	}

	/**
	 * 内容：レスポンスのリダイレクト動作
	 */
	public boolean redirectResponse(Object res, String uri){
		// Returns false when the argument is not a response, when sending fails with an
		// IOException, or when the redirect is refused, for example because the response is
		// already committed.
		try {
			HttpServletResponse hsres= (HttpServletResponse)res;
			hsres.sendRedirect(uri);
			return true;
		} catch ( ClassCastException ce ) {
			logError("wrong argument. {}", res);
			return false;
		} catch ( IOException ie) {
			BpmBase.instance.error("redirection error. {}. uri: {}", ie.getMessage(), uri);
			return false;
		} catch ( Exception e) {
			BpmBase.instance.error("internal error: {} uri: {} class: {}",
				e.getMessage(), uri, StringUtil.getString(res));
			return false;
		}
	}
}
