/*
 * Wraps a socket's input stream so that reads are counted and traced. The constructor finds or
 * registers the socket's SocketObjInfo in SocketResMeter, chooses the trace type and reads the
 * traceSocket config flag. Each read runs startSocketIO, the real read, the byte counters, an
 * optional access-stack capture and endSocketIO, in that order. The trace object returned by each
 * start is kept and passed back on the next read. skip, available, mark and reset go straight to
 * the real stream.
 */
package com.zentenia.bpmagent.socket;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class SocketInputStreamWrapper extends InputStream {

    private final InputStream realInputStream;
    private SocketResMeter.SocketObjInfo socketInfo;
    private GPB.PDType pdType;
    /**
     * Trace object from the last startSocketIO call; it is null before the first traced read or
     * when the tracer returned none.
     */
    private Object tracedData;
    /**
     * When false, reads bypass all counting and tracing; it ends up false when no socket info
     * exists or when config disables socket tracing.
     */
    private boolean enableTrace = true;
    /**
     * Cleared only together with enableTrace, so it is true on every traced read.
     */
    private boolean profiling = true;

    private final Bpm bpm = Bpm.instance;

    public SocketInputStreamWrapper(Socket socket, InputStream inputStream) {
        this.realInputStream = inputStream;

        // A socket seen for the first time is added without a connect stack.
        socketInfo = SocketResMeter.instance.getResource(socket);
        if (socketInfo == null) {
            socketInfo = SocketResMeter.instance.addResource(socket, false);
        }

        // If the meter returns no info, the stream only passes data through.
        if (socketInfo == null) {
            this.enableTrace = false;
            this.profiling = false;
            this.pdType = GPB.PDType.socketRead;
            return;
        }

        GPB.PDType socketType = socketInfo.getType();
        // An untyped socket takes the type of the tracer's current section, mapped by setType. If
        // that still gives PDType_NONE, reads are traced as socketRead. For example, a socket
        // first read inside a jdbcStmtExecute section becomes jdbc.
        if (socketType == GPB.PDType.PDType_NONE) {
            socketType = socketInfo.setType(Bpm.getTracer().getSectionType());

            if (socketType == GPB.PDType.PDType_NONE) {
                this.pdType = GPB.PDType.socketRead;
            } else {
                pdType = socketType;
            }
        } else {
             this.pdType = socketType;
        }

        this.enableTrace = AgentConfig.getConfig().traceSocket;
    }

    @Override
    public int read() throws IOException {
        if(!this.enableTrace){
            return this.realInputStream.read();
        }
        
        int byt = 0;
        try {
            if (profiling) {
                tracedData = SocketHandler.startSocketIO(tracedData, pdType, socketInfo);
            }

            byt = realInputStream.read();

            // A result of -1 means end of stream and adds nothing to the counters.
            if (byt > -1) {
                socketInfo.totalInByte++;
                socketInfo.currentIOBytes++;
            }

            socketInfo.lastAccTime = System.currentTimeMillis();
            // onTrace is a one-shot request set through SocketResMeter.setAccessStackTrace. The
            // next read records the current stack as accessStack and clears the request.
            if(socketInfo.onTrace){
                socketInfo.onTrace = false;
                socketInfo.accessStack = new Throwable("Zenius CallTrace");
            }
            if (profiling) {
                SocketHandler.endSocketIO(tracedData, socketInfo, (byt > -1 ? 1 : 0));
            }

            return byt;

        } catch (IOException ie) {
            // The open trace is ended with the exception before it is rethrown unchanged.
            bpm.endByException(tracedData, ie);
            throw ie;
        } catch (Throwable t) {
            // Any other throwable, including an unchecked one from the tracer, is wrapped so
            // callers only see IOException.
            bpm.endByException(tracedData, t);
            IOException ioe = new IOException();
            ioe.initCause(t);
            throw ioe;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Routed through the ranged read so counting and tracing happen in one place.
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(!this.enableTrace){
            return this.realInputStream.read(b, off, len);
        }
        int size = 0;
        try {
            if (profiling) {
                this.tracedData = SocketHandler.startSocketIO(this.tracedData, this.pdType, this.socketInfo);
            }

            size = this.realInputStream.read(b, off, len);
            // For example, a read returning 512 adds 512 to both counters and reports 512 to
            // endSocketIO, while -1 adds nothing and reports 0.
            if (size > -1) {
                socketInfo.totalInByte += size;
                socketInfo.currentIOBytes += size;
            }

            socketInfo.lastAccTime = System.currentTimeMillis();
            if (socketInfo.onTrace) {
                socketInfo.onTrace = false;
                socketInfo.accessStack = new Throwable("Zenius CallTrace");
            }

            if (profiling) {
                SocketHandler.endSocketIO(tracedData, socketInfo, (size > -1 ? size : 0));
            }

            return size;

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
    public long skip(long n) throws IOException {
        // Skipped bytes are not counted as input.
        return this.realInputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return this.realInputStream.available();
    }

    @Override
    public void close() throws IOException {
        this.realInputStream.close();
        // Closing only sets the shared socket state back to connected; the entry stays in
        // SocketResMeter.
        if (socketInfo != null) {
            socketInfo.staus = GPB.SocketState.connected;
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        this.realInputStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        this.realInputStream.reset();
    }

    @Override
    public boolean markSupported() {
        return this.realInputStream.markSupported();
    }

    public final InputStream getRealInputStream() {
        return realInputStream;
    }

    public SocketResMeter.SocketObjInfo getMeta() {
        return socketInfo;
    }
}
