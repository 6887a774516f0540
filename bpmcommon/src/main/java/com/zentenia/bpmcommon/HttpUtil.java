/*
 * Wraps HttpURLConnection for calls to the manager. Every doPost and doGet variant funnels into
 * call, which opens the connection with the given timeouts, writes the optional body at a fixed
 * length, and returns the status code with the body decoded as UTF-8. Callers must tell two
 * failure kinds apart: null means no response came, while a Response with a non-2xx code means the
 * manager answered with an error.
 */
package com.zentenia.bpmcommon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;

import com.zentenia.bpmcommon.util.FileUtil;

/**
 * HTTP calls to the manager over HttpURLConnection. A call that gets no response logs why and
 * returns null; none throws.
 */
public class HttpUtil {

	/**
	 * Milliseconds: 5 s to connect and 60 s to wait for data; the overloads that take no timeouts
	 * use these.
	 */
	private static final int DEF_CONN_TIMEOUT = 5000;
	private static final int DEF_READ_TIMEOUT = 60000;

	public static class Response {
		public int code;
		/** The body, also on a failing status. */
		public String content;

		public boolean isSuccessful() {
			// Only 2xx counts as success; for example, 304 or 500 gives false.
			return code >= 200 && code < 300;
		}
	}

	/** The URL, or null when the text is malformed. */
	public static URL getURL(Logger logger, String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			if (logger != null)
				logger.error("malformed url {}. {}", url, e.getMessage());
			return null;
		}
	}

	/** POSTs a form-encoded body (k=v&...). */
	public static Response doPost(Logger logger, String url, String body, int connTimeout, int readTimeout) {
		// With a null body, call skips the output step entirely and sends no Content-Type.
		return call(logger, "POST", url, "application/x-www-form-urlencoded; charset=UTF-8",
				body == null ? null : bytes(body), connTimeout, readTimeout);
	}

	/** POSTs binary data, such as protobuf bytes. */
	public static Response doPost(Logger logger, String url, byte[] body) {
		return call(logger, "POST", url, "application/octet-stream", body, DEF_CONN_TIMEOUT, DEF_READ_TIMEOUT);
	}

	public static Response doGet(Logger logger, String url, int connTimeout, int readTimeout) {
		return call(logger, "GET", url, null, null, connTimeout, readTimeout);
	}

	public static Response doGet(Logger logger, String url) {
		return doGet(logger, url, DEF_CONN_TIMEOUT, DEF_READ_TIMEOUT);
	}

	/** The body of a successful GET, or null. */
	public static String getStringResponse(Logger logger, String url, int connTimeout, int readTimeout) {
		Response res = doGet(logger, url, connTimeout, readTimeout);
		// Returns null both when no response came and on any non-2xx status, so the caller cannot
		// tell these apart here.
		return res != null && res.isSuccessful() ? res.content : null;
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			// Every Java platform must support UTF-8, so this path is not reached.
			throw new IllegalStateException(e);
		}
	}

	private static Response call(Logger logger, String method, String url, String contentType, byte[] body,
			int connTimeout, int readTimeout) {
		URL u = getURL(logger, url);
		if (u == null)
			return null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) u.openConnection();
			con.setRequestMethod(method);
			con.setConnectTimeout(connTimeout);
			con.setReadTimeout(readTimeout);
			// Caching is turned off so that each call reaches the manager.
			con.setUseCaches(false);
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", contentType);
				// Sends Content-Length up front and streams the body rather than having
				// HttpURLConnection buffer it whole.
				con.setFixedLengthStreamingMode(body.length);
				OutputStream out = con.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			Response res = new Response();
			// getResponseCode sends the request if it has not gone yet and reads the status line.
			res.code = con.getResponseCode();
			// For codes of 400 and up, getInputStream throws IOException, so the error stream is
			// read instead; it can be null when there is no error body.
			InputStream in = res.code >= 400 ? con.getErrorStream() : con.getInputStream();
			res.content = in == null ? null : read(in);
			return res;
		} catch (Exception e) {
			if (logger != null)
				logger.error("{} {} failed. {}", method, url, e.toString());
			return null;
		} finally {
			// Runs on every path, so the connection is released after success, an error status or
			// an exception.
			if (con != null)
				con.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtil.transfer(in, out);
			// The body is decoded as UTF-8 whatever charset the response declares.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			// The stream is closed even when the transfer throws.
			in.close();
		}
	}
}
