/*
 * Static helpers that bracket one socket read or write with tracer calls. startSocketIO sets the
 * socket's state and starts a new trace or continues an existing one. endSocketIO closes it with
 * the byte count. The stream wrappers call the pair around each I/O call and feed the returned
 * trace object back into the next start.
 */
package com.zentenia.bpmagent.socket;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmcommon.GPB;

public class SocketHandler {

    private static final Bpm bpm = Bpm.instance;

    public static Object startSocketIO(Object tracedData, GPB.PDType type, SocketResMeter.SocketObjInfo socketInfo) {

        // Any type other than socketRead, including an inherited section type such as jdbc, marks
        // the socket as writing.
        if (type == GPB.PDType.socketRead) {
            socketInfo.staus = GPB.SocketState.read;
        }
        else {
            socketInfo.staus = GPB.SocketState.write;
        }

        Tracer2 tracer = Bpm.getTracer();
        if (tracedData == null) {
            tracedData = tracer.start(type, null, null, socketInfo);
        }
        else {
            tracedData = tracer.startUpdate(tracedData, null, null, socketInfo);
        }

        // When the tracer returns no trace object, the socket info is attached to the current
        // detail instead, and the matching endSocketIO call then does nothing.
        if (tracedData == null) {
            tracer.setCurrentDetail(socketInfo);
        }

        return tracedData;
    }

    public static void endSocketIO(Object objTraced, SocketResMeter.SocketObjInfo socketInfo, long size) {
        if (objTraced == null) {
            return;
        }
        Bpm.getTracer().end(objTraced, null, null, socketInfo, size);
    }
}
