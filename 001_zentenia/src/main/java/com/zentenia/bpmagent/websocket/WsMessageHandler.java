/*
 * Receives binary messages and connection events relayed by a client handler.
 */
package com.zentenia.bpmagent.websocket;

public interface WsMessageHandler {
	void onMessage(byte[] msg);
	void onError(Throwable thr);
	void onOpen();
	void onClose(int code, String reason);
}
