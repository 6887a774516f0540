/*
 * Tracks live HTTP client objects through a single ResourceMeter instance. addResource wraps each
 * client in an HttpObjInfo reference registered with the meter's reference queue. The entry
 * records the URL, which is parsed from the request's string form when none is given, the creation
 * time, and optionally a call stack. removeResource marks the entry closed. HttpObjInfo also
 * serves as Tracer2 detail information, reporting protocol, host, port and URI, with '<Unknown>'
 * when no URL is known.
 */
package com.zentenia.bpmagent.http;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmcommon.UUID;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiUtil;

import java.lang.ref.ReferenceQueue;
import java.net.URL;

public class HttpResMeter extends ResourceMeter<Object> {
	
	/**
	 * Set once by init and null before that, so init must run before use.
	 */
	public static HttpResMeter instance = null;
	
	/**
	 * A second call is reported through LogUtil.shouldNotHappen and keeps the first instance.
	 */
	public static void init(Logger logger) {
		if(instance != null) {
			LogUtil.shouldNotHappen(logger);
			return;
		}
		instance = new HttpResMeter(logger);
	}

	private HttpResMeter(Logger logger) {
		super(logger);
	}

	public static class HttpObjInfo extends ResourceMeter.ResourceReference<Object> implements Tracer2.DetailInfo {
		private static final Tracer2.DetailInfo.Type infoType = Tracer2.DetailInfo.Type.HttpConnInfo;
		
		public int id;
		public long crTime;
		public boolean connected;
		public boolean closed;
		
		private String method = null;
		private URL url = null;
		private String urlStr = null;	// lazy processing
		
		public Throwable stack;
		public UUID guid;
		public final UUID globalId;
		
		public HttpObjInfo(Object httpObject, URL url, String method, ReferenceQueue<Object> queue) {
			super(httpObject, queue);
			this.id = super.hashCode();
			this.globalId = UUID.randomUUID();
			this.crTime = System.currentTimeMillis();
			this.connected = false;
			this.closed = false;
			this.url = url;
			this.method = method;
		}
		
		public String getProtocol() {
			if(url == null) return "<Unknown>";
			return url.getProtocol().toUpperCase();
		}
		
		public String getHost() {
			if(url == null) return "<Unknown>";
			return url.getHost();
		}
		
		/**
		 * When the URL has no explicit port (url.getPort() gives -1), the protocol's default port
		 * is returned, or 80 when the protocol has none.
		 */
		public int getPort() {
			if(url == null) return -1;
			int port = url.getPort();
			if(port > 0) return port;
			port = url.getDefaultPort();
			if(port > 0) return port;
			return 80;
		}
		
		public String getAuthority() {
			if(url == null) return "<Unknown>";
			return url.getAuthority();
		}
		
		public String getUri() {
			if(urlStr != null) return urlStr;
			if(url == null) return "<Unknown>";
			StringBuilder urlBd = new StringBuilder();
			if(method != null) urlBd.append(method).append(" ");
			urlBd.append(url.getProtocol()).append("://").append(url.getAuthority());
			String path = url.getPath();
			if(path != null) urlBd.append(path);
			urlStr = urlBd.toString();
			return urlStr;
		}
		
		public String getQuery() {
			if(url != null) return url.getQuery();
			return "<Unknown>";
		}
		
		@Override
		public Tracer2.DetailInfo.Type getInfoType() {
			return infoType;
		}
	}
	
	/**
	 * Returns null for a null client. Without a URL, reqObj's toString is parsed, so reqObj must
	 * then be non-null. If the URL is still missing, only a warning is logged, and the entry is
	 * registered with '<Unknown>' fields. The Throwable is never thrown and is kept only for its
	 * stack trace.
	 */
	@SuppressWarnings("resource")
	public HttpObjInfo addResource(Object clientObj, Object reqObj, URL url, String method, boolean callStack) {
		if(clientObj == null) return null;
		
		if(url == null) {
			String reqStr = reqObj.toString();
			url = HttpHelper.parseURL(reqStr, logger);
		}
		if(url == null) {
			logger.warn("failed to extract url. client: {} request: {} toStr: {}",
					SujiUtil.objShortInfo(clientObj), SujiUtil.objShortInfo(reqObj), reqObj.toString());
		}
		
		HttpObjInfo httpConnInfo = (HttpObjInfo)super.addResource(new HttpObjInfo(clientObj, url, method, refQueue));
		if(httpConnInfo != null && callStack) httpConnInfo.stack = new Throwable("Zenius CallTrace");
		return httpConnInfo;
	}
	
	@Override
	public HttpObjInfo getResource(Object resource) {
		return (HttpObjInfo)super.getResource(resource);
	}

	/**
	 * Marks the entry closed after the superclass drops it. It returns null when
	 * super.removeResource returns null.
	 */
	@Override
	public HttpObjInfo removeResource(Object resource) {
		HttpObjInfo connInfo = (HttpObjInfo)super.removeResource(resource);
		if(connInfo != null) connInfo.closed = true;
		return connInfo;
	}
	
	@Override
	public void onLeak(ResourceMeter.ResourceReference<Object> httpConnInfo) {
	}
}
