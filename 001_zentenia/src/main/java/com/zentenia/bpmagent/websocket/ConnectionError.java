package com.zentenia.bpmagent.websocket;

/**
 * The manager could not be reached; WebSocketHandler retries the connection on this error only.
 */
public class ConnectionError extends Exception {

	private static final long serialVersionUID = -2407016916435016112L;

	public ConnectionError(String msg) {
		super(msg);
	}

	public ConnectionError(String msg, Throwable cause) {
		super(msg, cause);
	}
}
