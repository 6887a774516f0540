/*
 * Contract for a websocket client connection: connect, then repeat open, write and flush to send a
 * batch of protobuf messages, and call disconnect to end the connection; isConnected tracks the
 * socket, while isOpen tracks the pending batch.
 */
package com.zentenia.bpmagent.websocket;

import com.zentenia.bpmcommon.GPB;

import java.io.IOException;

public interface WsClientHandler {	
	public void disconnect();
	public void open() throws IOException;
	public void flush() throws IOException;
	public void close();
	public void connect(int timeOut) throws ConnectionError;
	public boolean isConnected();
	public boolean isOpen(); 	
	public long getConnectedTime();
	public void write(GPB.Message m) throws IOException;
	public void setUri(String uri);
	public String getUri();
	public void setMessageHandler(WsMessageHandler msgHandler);
}
