/*
 * Implements the client connection contract on the Java-WebSocket library. connect creates the
 * inner WebSocket client and blocks until the handshake ends. open then starts an in-memory
 * buffer, write appends length-prefixed protobuf messages to it, and flush sends the whole buffer
 * as one binary frame and drops it, so open must be called again before the next write. Events on
 * the inner client are forwarded to the registered WsMessageHandler, and a close event tears the
 * connection down through disconnect.
 */
package com.zentenia.bpmagent.websocket;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmcommon.GPB;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiUtil;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class Java_WebSocketHandler implements WsClientHandler {
	private final Logger logger;
	private URI wsUri;
	private long connectedTime;
	/**
	 * A non-null buffer is what isOpen reports; it exists only between open and the following
	 * flush or close.
	 */
	private ByteArrayOutputStream os;
	private CodedOutputStream cos;
	private WsMessageHandler msgHandler;
	private WebSocket websocket;

	public Java_WebSocketHandler(Logger logger, String uri) throws Exception {		
		try {
			this.logger = logger;
			wsUri = URI.create(uri);
		} catch(Throwable t) {
			throw new Exception("Initialization Exception", t);
		}
	}

	@Override
	public void disconnect() {
		logger.info("disconnect from the manager. {}. handler: {}", wsUri, this.getClass().getSimpleName());
		// Any buffered, unsent messages are discarded before the socket closes.
		close();
		try {
			if(websocket != null) websocket.close();
		} catch(Throwable t) {
			logger.error("disconnect error. {}", t.getMessage());
		} finally {
			// The field is nulled even if close throws, so isConnected reports false afterwards.
			websocket = null;
		}
	}

	@Override
	public void open() throws IOException {
		// An existing buffer is kept, so repeated open calls do not discard messages already
		// written.
		if(isOpen()) return;
		if(!isConnected()) {
			throw new IOException("Not connected");
		} else {
			os = new ByteArrayOutputStream();
			cos = CodedOutputStream.newInstance(os);
		}
	}

	@Override
	public void close() {
		try {
			// Closing a ByteArrayOutputStream has no effect; nulling the fields is what ends the
			// open state.
			if(os != null) os.close();			
		} catch (IOException e) {
		} catch(Throwable t) {
			logger.info("close error. {}", t.getMessage());
		} finally {
			os = null;
			cos =null;
		}
	}

	@Override
	public void flush() throws IOException {
		if(!isConnected()) throw new IOException("flush error. illegal status. is not connected.");
		if(!isOpen()) throw new IOException("flush error. illegal status. is not open.");
		try {
			// cos keeps its own buffer, so it must be flushed into os before toByteArray, or the
			// last messages would be missing from the frame.
			cos.flush();
			os.flush();
			websocket.send(os.toByteArray());
		} catch(IOException e) {
			throw e;
		} catch(NotYetConnectedException e) {
			throw new IOException("flush error. illegal status. is not connected.", e);	
		} catch(Exception e) {
			throw new IOException("flush error." + e.getMessage(), e);	
		}finally {
			// The buffer is emptied and dropped whether or not the send succeeded, so a failed
			// batch is not resent.
			os.reset();
			close();
		}
	}

	@Override
	public void connect(int timeOut) throws ConnectionError {
		try {
			
			websocket = new WebSocket(wsUri, new Draft_6455());

			boolean connected = false;

			// Both branches block: a positive timeOut bounds the wait in milliseconds, while zero
			// or less waits until the handshake finishes.
			if(timeOut > 0) {
				
				logger.info("Connect to the manager. {}. handler: {}, type: {}", wsUri, this.getClass().getSimpleName(), "async");
				connected = websocket.connectBlocking(timeOut, TimeUnit.MILLISECONDS);

			} else {
				

				logger.info("Connect to the manager. {}. handler: {}, type: {}", wsUri, this.getClass().getSimpleName(), "sync");
				connected = websocket.connectBlocking();
			}
			if(!connected) {
				throw new ConnectionError("connection failed." + wsUri);
			}
			connectedTime = System.currentTimeMillis();	
		} catch (Exception e) {
			// One level of wrapping is removed so the reported cause is the underlying error.
			Throwable cause = e.getCause();
			if(cause != null) throw new ConnectionError("connection error. " + wsUri, cause);
			throw new ConnectionError("connection error. "+ wsUri, e);						
		}
	}

	@Override
	public boolean isConnected() {
		return websocket != null && websocket.isOpen();
	}

	@Override
	public boolean isOpen() {
		return os != null;
	}

	@Override
	public long getConnectedTime() {
		return connectedTime;
	}

	@Override
	public void write(GPB.Message m) throws IOException {
		if(!isOpen()) throw new IOException("Not open");
		// writeMessageNoTag prefixes each message with its varint length, so a receiver can split
		// a frame holding several messages.
		cos.writeMessageNoTag(m);
	}
	
	@Override
	public void setUri(String uri) throws IllegalArgumentException {
		try {
			wsUri = URI.create(uri);
		} catch(Exception e) {
			throw new IllegalArgumentException("invalid uri", e);
		}		
	}

	@Override
	public String getUri() {
		return wsUri.toString();
	}
	
	@Override
	public void setMessageHandler(WsMessageHandler msgHandler) {
		this.msgHandler = msgHandler;
	}
	
	class WebSocket extends WebSocketClient {

		public WebSocket(URI serverUri, Draft protocolDraft) {
			super(serverUri, protocolDraft);
		}		

		@Override
		public void onClose(int code, String reason, boolean remote) {				
			logger.info("connection closed on manager server. {}, reason: {}, obj: {}", super.getURI(), reason, SujiUtil.objShortInfo(this));
			// disconnect runs before the handler is told, so the handler already sees isConnected
			// false.
			disconnect();
			if (msgHandler != null) msgHandler.onClose(code, reason);

		}				

		@Override
		public void onError(Exception ex) {
			LogUtil.logException(logger, ex, "an error has occurred. {}, {}, obj: {}.", ex.getMessage(), super.getURI(), SujiUtil.objShortInfo(this));
			if(msgHandler != null) msgHandler.onError(ex);
		}

		@Override
		public void onMessage(String message) {
			// Text frames are not expected; they are logged and dropped.
			logger.warn("received an invalid message type. string");
		}

		@Override
		public final void onMessage(ByteBuffer bytes) {
			if (msgHandler != null) msgHandler.onMessage(bytes.array());
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {		
			logger.info("Connected to manager server. {}, obj: {}", super.getURI(), SujiUtil.objShortInfo(this));
			if (msgHandler != null) msgHandler.onOpen();		
		}

	}
}
