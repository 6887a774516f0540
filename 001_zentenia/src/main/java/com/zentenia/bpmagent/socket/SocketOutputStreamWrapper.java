/*
 * Wraps a socket's output stream so that writes are counted and traced. The constructor finds or
 * registers the socket's SocketObjInfo in SocketResMeter, chooses a trace type and reads the
 * traceSocket config flag. Each write runs startSocketIO, the real write, the counters, an
 * optional access-stack capture and endSocketIO. The trace object is carried between calls in
 * tracedData. Failures end the trace and surface as IOException, and flush passes straight
 * through.
 */
package com.zentenia.bpmagent.socket;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SocketOutputStreamWrapper extends OutputStream {

    private final OutputStream realOutputStream;
    private SocketResMeter.SocketObjInfo socketInfo;
    private GPB.PDType pdType;
    private Object tracedData;
    /**
     * When false, writes go straight to the real stream with no counting or tracing.
     */
    private boolean enableTrace = true;
    private boolean profiling = true;

    private final Bpm bpm = Bpm.instance;

    public SocketOutputStreamWrapper(Socket socket, OutputStream outputStream) {

        this.realOutputStream = outputStream;
        socketInfo = SocketResMeter.instance.getResource(socket);

        if (socketInfo == null) {
            socketInfo = SocketResMeter.instance.addResource(socket, false);
        }

        // Without socket info, the wrapper is a plain pass-through.
        if (socketInfo == null) {
            enableTrace = false;
            profiling = false;
            pdType = GPB.PDType.socketRead;
            return;
        }

        GPB.PDType socketType = socketInfo.getType();
        // An untyped socket inherits the current section's mapped type, falling back to
        // socketWrite. The input wrapper falls back to socketRead, so the same socket can be
        // traced differently depending on which stream is used first.
        if (socketType == GPB.PDType.PDType_NONE) {
            socketType = socketInfo.setType(Bpm.getTracer().getSectionType());

            if (socketType == GPB.PDType.PDType_NONE) {
                this.pdType = GPB.PDType.socketWrite;
            } else {
                this.pdType = socketType;
            }
        } else {
            this.pdType = socketType;
        }

        this.enableTrace = AgentConfig.getConfig().traceSocket;
    }

    @Override
    public void write(int b) throws IOException {

        if (!enableTrace) {
            this.realOutputStream.write(b);
            return;
        }

        try {
            if (profiling) {
                this.tracedData = SocketHandler.startSocketIO(this.tracedData, this.pdType, this.socketInfo);
            }

            this.realOutputStream.write(b);

            // Counters move only after the real write returns, so a write that throws adds
            // nothing.
            socketInfo.totalOutByte++;
            socketInfo.currentIOBytes++;

            socketInfo.lastAccTime = System.currentTimeMillis();
            // Consumes the one-shot access-stack request, which is shared with the input wrapper
            // for the same socket.
            if (socketInfo.onTrace) {
                socketInfo.onTrace = false;
                socketInfo.accessStack = new Throwable("Zenius CallTrace");
            }
            if (profiling) {
                SocketHandler.endSocketIO(this.tracedData, this.socketInfo, 1);
            }
            return;

        } catch (IOException ie) {
            // The trace is ended with the failure and the exception is rethrown as is; other
            // throwables are wrapped in a new IOException.
            bpm.endByException(tracedData, ie);
            throw ie;
        } catch (Throwable t) {
            bpm.endByException(tracedData, t);
            IOException ioe = new IOException();
            ioe.initCause(t);
            throw ioe;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        // Delegates so the bulk path does the counting.
        this.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        if (!enableTrace) {
            this.realOutputStream.write(b, off, len);
            return;
        }

        // The counted size is the smaller of len and the bytes left after off. For example, with
        // b.length 100, off 10 and len 50, the bytes left are 90, so 50 is counted.
        int lenth = b.length - off;
        int size = 0;
        if (lenth > len) {
            size = len;
        } else {
            size = lenth;
        }

        try {
            if (profiling) {
                this.tracedData = SocketHandler.startSocketIO(this.tracedData, this.pdType, this.socketInfo);
            }

            this.realOutputStream.write(b, off, len);
            socketInfo.totalOutByte += size;
            socketInfo.currentIOBytes += size;

            socketInfo.lastAccTime = System.currentTimeMillis();
            if (this.socketInfo.onTrace) {
                this.socketInfo.onTrace = false;
                this.socketInfo.accessStack = new Throwable("Zenius CallTrace");
            }

            if (profiling) {
                SocketHandler.endSocketIO(this.tracedData, this.socketInfo, size);
            }

        } catch (IOException ie) {
            bpm.endByException(tracedData, ie);
            throw ie;
        } catch (Throwable t) {
            bpm.endByException(tracedData, t);
            IOException ioe = new IOException();
            ioe.initCause(t);
            throw ioe;
        }
    }

    @Override
    public void flush() throws IOException {
        // Flushing is not traced.
        this.realOutputStream.flush();
    }

    @Override
    public void close() throws IOException {
        this.realOutputStream.close();
        // Only resets the shared socket state to connected; the meter entry is kept.
        if (socketInfo != null) {
            socketInfo.staus = GPB.SocketState.connected;
        }
    }

    public OutputStream getRealOutputStream() {
        return realOutputStream;
    }

    public SocketResMeter.SocketObjInfo getMeta() {
        return socketInfo;
    }

}
