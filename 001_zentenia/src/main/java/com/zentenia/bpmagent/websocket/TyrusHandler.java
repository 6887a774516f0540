/*
 * Implements the client connection contract on the Tyrus implementation of the javax.websocket
 * API, acting as its own endpoint and whole-binary-message handler. The constructor prepares a
 * ClientManager with the caller's properties and, for wss URIs, an SSL engine configuration.
 * connect opens a Session and keeps its basic remote. Each open starts one binary message on the
 * remote's send stream, write streams length-prefixed protobuf messages into it, and flush
 * completes the message by closing the stream. Session events are relayed to the registered
 * WsMessageHandler.
 */
package com.zentenia.bpmagent.websocket;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmcommon.GPB;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiUtil;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslContextConfigurator;
import org.glassfish.tyrus.client.SslEngineConfigurator;

public class TyrusHandler extends Endpoint implements MessageHandler.Whole<byte[]>, WsClientHandler {
	private final Logger logger;
	private ClientManager client;
	private final ClientEndpointConfig cec;
	private URI wsUri;
	private Session session;
	private RemoteEndpoint.Basic remote;
	private long connectedTime;
	private OutputStream os;
	private CodedOutputStream cos;
	private WsMessageHandler msgHandler = null;
	
	public TyrusHandler(Logger logger, String wsEndPoint, Map<String, Object> wsProps) throws Exception {
		try {
			this.logger = logger;
			if(wsEndPoint == null) throw new IllegalArgumentException("websocket endpoint is null");
			setUri(wsEndPoint);
			SslEngineConfigurator sslEngineConfigurator = null;
			// The scheme check ignores case; the engine runs in client mode, with client
			// authentication neither required nor requested.
			if(wsEndPoint.toLowerCase().startsWith("wss://")) {
				SslContextConfigurator sslContextConfigurator = new SslContextConfigurator();			
				sslEngineConfigurator = new SslEngineConfigurator(sslContextConfigurator, true, false, false);
			}
			client = ClientManager.createClient();

			if (wsProps != null) client.getProperties().putAll(wsProps);
			// Put after the caller's properties, so it replaces any value they gave under the same
			// key.
			if (sslEngineConfigurator != null) client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);

			cec = ClientEndpointConfig.Builder.create().build();
		} catch(Throwable t) {			
			// Any failure, including a null endpoint or a malformed URI, surfaces as this wrapped
			// exception.
			throw new Exception("Initialization Exception", t);
		}
	}	

	@Override
	public void connect(int timeOut) throws ConnectionError {
		try {
			if(timeOut > 0) {
				logger.info("Connect to the manager. {}. handler: {}, type: {}", wsUri, this.getClass().getSimpleName(), "async");
				// The connect runs asynchronously, and this thread waits on the Future for at most
				// timeOut milliseconds.
				Future<Session> ft =client.asyncConnectToServer(this, cec, wsUri);
				try {
					logger.info("wait for asynchronous response.. {}", timeOut);
					session = ft.get(timeOut, TimeUnit.MILLISECONDS);
				} catch(ExecutionException e) {
					// Rethrowing the cause lets the catch blocks below classify it, for example as
					// a DeploymentException or IOException, instead of reporting an internal
					// error.
					throw e.getCause();
				} catch(TimeoutException e) {
					// The pending attempt is cancelled before the timeout is reported.
					ft.cancel(true);
					throw e;
				}
			} else {
				logger.info("Connect to the manager. {}. handler: {}, type: {}", wsUri, this.getClass().getSimpleName(), "sync");
				session = client.connectToServer(this, cec, wsUri);
			}			
			// Incoming binary messages reach onMessage(byte[]) only after this registration;
			// remote is what open needs, so open fails until connect has got this far.
			session.addMessageHandler((MessageHandler.Whole<byte[]>)this);
			remote = session.getBasicRemote();
			connectedTime = System.currentTimeMillis();		

		} catch (DeploymentException e) {
			Throwable cause = e.getCause();
			if(cause != null) throw new ConnectionError("connection error. " + wsUri, cause);
			throw new ConnectionError("connection error. " + wsUri, e);			
		} catch (TimeoutException e) {
			// With timeOut 3000 the message reads "connection timeout. 3000 ms, " followed by the
			// URI.
			throw new ConnectionError(String.format("connection timeout. %d ms, %s", timeOut, wsUri.toString()), e);
		} catch (IOException e) {
			throw new ConnectionError("communication error. " + wsUri, e);
		} catch(Throwable t) {
			throw new ConnectionError("Internal Error. " + wsUri, t);
		}
	}

	@Override
	public void disconnect() {
		logger.info("disconnect from the manager. {}. handler: {}", wsUri, this.getClass().getSimpleName());
		close();
		try {
			if(session != null) session.close();
		} catch(IOException e) {
		}catch(Throwable t) {
			logger.error("disconnect error. {}", t.getMessage());
		}finally {
			// Both are nulled even if close fails, so open and isConnected report the disconnected
			// state.
			remote = null;
			session = null;
		}
	}
	
	@Override
	public void open() throws IOException {
		if(this.isOpen()) return;
		if(remote == null) throw new IOException("open error. illegal status. is not connected.");
		// Under javax.websocket this stream carries one binary message that is complete only when
		// the stream is closed, so everything written until flush forms a single message.
		os =  remote.getSendStream();
		cos = CodedOutputStream.newInstance(os);
	}


	@Override
	public void write(GPB.Message m) throws IOException {
		if(!isOpen()) throw new IOException("not open");
		cos.writeMessageNoTag(m);
	}

	@Override
	public void flush() throws IOException {		
		if(!isOpen()) throw new IOException("flush error. illegal status. is not open.");
		try {
			// cos.flush writes its buffered bytes into the send stream; the close in finally then
			// ends the binary message, even after an error.
			cos.flush();
		} catch(IOException e) {
			throw e;
		} catch(Exception e) {
			throw new IOException("flush error." + e.getMessage(), e);	
		}finally {
			close();
		}
	}

	@Override
	public void close() {
		try {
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
	public boolean isConnected() {		
		return session != null && session.isOpen();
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
	public final void onMessage(byte[] msg) {
		if (msgHandler != null) msgHandler.onMessage(msg);
	}
		
	@Override	
	public void onOpen(Session session, EndpointConfig config) {	
		logger.info("Connected to manager. {}, session: {}", session.getRequestURI(), SujiUtil.objShortInfo(session));		
		if (msgHandler != null) msgHandler.onOpen();		
	}

	@Override
	public void onClose(Session session, CloseReason closeReason) {				
		logger.info("connection closed on manager server. {}, reason: {}, session: {}", session.getRequestURI(), closeReason, SujiUtil.objShortInfo(session));
		// The connection is torn down first, so the handler already sees isConnected false.
		disconnect();
		if (msgHandler != null) {
			// Without a CloseReason the handler gets code 0 and a null reason; otherwise it gets
			// the close code, such as 1000 for a normal closure, and the reason's full string
			// form.
			int code = 0;
			String reason = null;
			if(closeReason != null) {
				code = closeReason.getCloseCode().getCode();
				reason = closeReason.toString();
			}
			msgHandler.onClose(code, reason);
		}
	}
	
	@Override
	public void onError(Session session, Throwable thr) {
		LogUtil.logException(logger, thr, "an error has occurred. {}, {}, session:{}." ,thr.getMessage(), session.getRequestURI(), SujiUtil.objShortInfo(session));
		if(msgHandler != null) msgHandler.onError(thr);
	}

	@Override
	public void setMessageHandler(WsMessageHandler msgHandler) {
		this.msgHandler = msgHandler;
	}
}
