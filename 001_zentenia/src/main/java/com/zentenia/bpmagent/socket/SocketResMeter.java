/*
 * Tracks live sockets as weak references in a ResourceMeter, with one SocketObjInfo per socket
 * holding its endpoints, byte counters, state and captured stacks. The stream wrappers look up or
 * add a socket's info, update it on each I/O call and consume its onTrace request, which
 * setAccessStackTrace sets by id. The meter turns its entries into a text dump, a GPB ResSocket
 * list, or an unclosedSocket issue when onLeak reports one. init must run before instance is used.
 */
package com.zentenia.bpmagent.socket;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.dump.Dump;
import com.zentenia.bpmagent.dump.DumpObject;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.DateUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.suji.LogUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketException;

public class SocketResMeter extends ResourceMeter<Object> {

    /**
     * A second call is logged as should-not-happen, and the first instance is kept.
     */
    public static void init(Logger logger) {
        if (instance != null) {
            LogUtil.shouldNotHappen(logger);
            return;
        }
        instance = new SocketResMeter(logger);
    }

    private SocketResMeter(Logger logger) {
        super(logger);
    }

    /**
     * Null until init runs; the stream wrappers dereference it directly.
     */
    public static SocketResMeter instance = null;

    /**
     * The info object is itself the weak reference to its socket, so entries from the meter's
     * array can be cast straight to it.
     */
    public static class SocketObjInfo extends ResourceMeter.ResourceReference<Object> implements DumpObject,
            Tracer2.DetailInfo {

        private static final Tracer2.DetailInfo.Type infoType = Tracer2.DetailInfo.Type.socketInfo;

        public enum SocketType {
            client, server, unkown,
        }

        /**
         * One-shot request for an access stack: setAccessStackTrace sets it, and the next wrapped
         * read or write clears it.
         */
        public boolean onTrace;
        public int id;
        public Object className;
        public long crTrId;
        public Tracer2.Application crAppName;
        public long crTime;
        public long lastAccTime;
        public boolean closed;
        public int rmPort;
        public String rmAddr;
        public int lcPort;
        public String lcAddr;
        public long totalInByte;
        public long totalOutByte;
        /**
         * Increased by every traced read and write together with the direction totals.
         */
        public long currentIOBytes;
        public Throwable connectStack;
        public Throwable accessStack;
        /**
         * Moved between read and write by SocketHandler, back to connected by a stream close, and
         * to disconnected by removeResource.
         */
        public GPB.SocketState staus;
        public SocketType socketType = SocketType.unkown;
        /**
         * Trace family of the socket; it stays PDType_NONE until setType maps a known section
         * type.
         */
        private GPB.PDType pdType = GPB.PDType.PDType_NONE;

        private int soTimeOut;

        /**
         * The object must be a Socket, because it is cast and its addresses are read right away.
         */
        public SocketObjInfo(Object obj, ReferenceQueue<Object> queue) {
            super(obj, queue);

            // The id is the hash code of this reference object, not of the socket, and it is the
            // value setAccessStackTrace matches.
            this.id = super.hashCode();
            this.crTrId = 0;
            this.className = obj.getClass().getName();

            this.crTime = System.currentTimeMillis();
            this.lastAccTime = crTime;
            this.closed = false;

            Socket socket = (Socket) obj;

            rmPort = socket.getPort();
            rmAddr = socket.getInetAddress().getHostAddress();

            lcPort = socket.getLocalPort();
            lcAddr = socket.getLocalAddress().getHostAddress();

            this.staus = GPB.SocketState.connected;
            this.totalInByte = 0;
            this.totalOutByte = 0;
            this.currentIOBytes = 0;

            // A timeout that cannot be read is recorded as 0.
            try {
                soTimeOut = socket.getSoTimeout();
            } catch (SocketException e) {
                soTimeOut = 0;
            }

            this.onTrace = false;
        }

        public GPB.PDType getType() {
            return pdType;
        }

        /**
         * Collapses a detailed section type into its family and returns the resulting type. A null
         * or unlisted type leaves the current type in place. For example, jdbcPstmtExecuteQuery
         * sets and returns jdbc, while socketRead returns whatever type was already set.
         */
        public GPB.PDType setType(GPB.PDType type) {

            if (type == null)
                return pdType;

            switch (type) {
            case jdbc:
            case jdbcDriverManagerGetConn:
            case jdbcConnClose:
            case jdbcConnCommit:
            case jdbcConnRollback:
            case jdbcStmtCreate:
            case jdbcStmtExecute:
            case jdbcStmtExecuteQuery:
            case jdbcStmtExecuteUpdate:
            case jdbcStmtExecuteBatch:
            case jdbcStmtAddBatch:
            case jdbcStmtClose:
            case jdbcStmtGetMoreResults:
            case jdbcStmtGetResultSet:
            case jdbcPstmtCreate:
            case jdbcPstmtExecute:
            case jdbcPstmtExecuteQuery:
            case jdbcPstmtExecuteUpdate:
            case jdbcPstmtExecuteBatch:
            case jdbcPstmtAddBatch:
            case jdbcCstmtCreate:
            case jdbcPstmtClose:
            case jdbcPstmtSetParam:
            case jdbcResultFetch:
            case jdbcResultSetClose:
                pdType = GPB.PDType.jdbc;
                break;

            case http:
            case httpConnect:
                pdType = GPB.PDType.http;
                break;

            case tp:
            case tpConnect:
            case tpSyncCall:
            case tpAsyncCall:
                pdType = GPB.PDType.tp;
                break;

            case sap:
            case sapConnect:
            case sapExecute:
                pdType = GPB.PDType.sap;
                break;

            case ejbRemote:
            case ejbRemoteHome:
                // EJB remote types are stored as given instead of being collapsed.
                pdType = type;
                break;

            default:
                break;
            }

            return pdType;
        }

        @Override
        public String toString() {
            return "Socket Type = " + this.socketType + ", " + "Remote = " + this.rmAddr + ":" + this.rmPort
                    + ", Local = " + this.lcAddr + ":" + this.lcPort + ", Trace Type = " + pdType;
        }

        @Override
        public String getDumpText() {
            Object socket = get();
            // Returns null once the socket has been collected, so Dump skips it.
            if (socket == null) {
                return null;
            }

            // The stack section shows the connect stack, which is captured only when the socket
            // was added with callStack true.
            Dump.StackTraceDump stackDump = new Dump.StackTraceDump(0L, this.connectStack);

            return new StringBuilder().append("[INFO]").append("\n").append("\n").append("ID: ").append(this.id)
                    .append(", Remote:  " + this.rmAddr).append(":").append(this.rmPort)
                    .append(", Local: " + this.lcAddr).append(":").append(this.lcPort).append(", Created: ")
                    .append(DateUtil.changeMilli2Format(this.crTime)).append(", Create App: ")
                    .append(this.crAppName != null ? (Object) this.crAppName : "<Unknwon>").append(", Last Access: ")
                    .append(DateUtil.changeMilli2Format(this.lastAccTime)).append(", Type: ").append(this.socketType)
                    .append(", Status: ").append(this.staus).append(", InBytes: ").append(this.totalInByte)
                    .append(", OutBytes: ").append(this.totalOutByte).append("\n").append("\n").append("[STACK]")
                    .append("\n").append("\n").append(stackDump.getDumpText()).toString();
        }

        @Override
        public Tracer2.DetailInfo.Type getInfoType() {
            return infoType;
        }

    }

    /**
     * The new entry is tied to the meter's reference queue. The wrappers treat a null result as
     * meaning the socket is not traced.
     */
    public SocketObjInfo addResource(Object socket, boolean callStack) {
        SocketObjInfo socketInfo = (SocketObjInfo) super.addResource(
                new SocketObjInfo(socket, super.refQueue));
        // The connect stack is captured only on request, and only if the returned entry has none
        // yet.
        if (socketInfo != null && socketInfo.connectStack == null && callStack) {
            socketInfo.connectStack = new Throwable("Zenius CallTrace");
        }
        return socketInfo;
    }

    @Override
    public SocketObjInfo removeResource(Object sock) {
        SocketObjInfo socketInfo = (SocketObjInfo) super.removeResource(sock);
        if (socketInfo != null) {
            socketInfo.closed = true;
            socketInfo.staus = GPB.SocketState.disconnected;
        }
        return socketInfo;
    }

    @Override
    public SocketObjInfo getResource(Object sock) {
        return (SocketObjInfo) super.getResource(sock);
    }

    public Dump getDump() {
        Dump dump = new Dump("ACTIVE SOCKET DUMP");

        // gc runs before the snapshot is taken, and null slots in the array are skipped.
        super.gc();
        WeakReference<Object>[] objRefs = super.toArray();
        for (WeakReference<Object> objRef : objRefs) {
            if (objRef != null) {
                dump.add((SocketObjInfo) objRef);
            }
        }
        return dump;
    }

    /**
     * A socket collected without being closed is reported as an unclosedSocket issue.
     */
    @Override
    public void onLeak(ResourceMeter.ResourceReference<Object> resRef) {
        // Converts the leaked reference straight into an issue report.
        sendIssue((SocketObjInfo) resRef);
    }

    /*
     * Reports an unclosed socket as an issue.
     */
    void sendIssue(SocketObjInfo info) {
        try {
            // Once the agent's issue limit is reached, leaks are no longer reported.
            if (Bpm.instance.exceededIssueLimit()) {
                return;
            }

            // The issue carries the filtered connect stack, the socket class name and both
            // endpoints in its message.
            GPB.Issue.Builder issue = GPB.Issue.newBuilder().setId(Bpm.instance.ig2.newId())
                    .setOccurredAt(System.currentTimeMillis())
                    .setType(GPB.IssueType.unclosedSocket)
                    .setStacktrace(StringUtil.getFilteredStack(info.connectStack, "com.zentenia", 0))
                    .setClassName(StringUtil.getString(info.className))
                    .setMsg("Remote: " + info.rmAddr + ":" + info.rmPort + ", Local: " + info.lcAddr + ":"
                            + info.lcPort);
            if (info.crAppName != null) {
                issue.setAppName(info.crAppName.toString());
                // The transaction id is attached only when it is positive and the creating
                // application is resolved.
                if (info.crTrId > 0 && info.crAppName.isResolved()) {
                    issue.setTrId(info.crTrId);
                }
            }

            Bpm.instance.onIssue(issue);
        } catch (Throwable t) {
            this.logger.error("Internal Error", t);
        }
    }

    /**
     * Builds the list from a snapshot without running gc first, so it may include entries whose
     * sockets were already collected.
     */
    public GPB.ResSocket.Builder getSocketObjDataList() {

        GPB.ResSocket.Builder listData = GPB.ResSocket.newBuilder();
        WeakReference<Object>[] objRefs = super.toArray();
        for (WeakReference<Object> objRef : objRefs) {
            if (objRef != null) {
                listData.addInfo(createSocketObjData((SocketObjInfo) objRef));
            }
        }
        return listData;
    }

    private GPB.ResSocketInfo.Builder createSocketObjData(SocketObjInfo info) {

        if (info == null) {
            return null;
        }

        GPB.ResSocketInfo.Builder data = GPB.ResSocketInfo.newBuilder().setId(info.id).setOpenedAt(info.crTime)
                .setLastAccess(info.lastAccTime).setRemotePort(info.rmPort).setRemoteAddr(info.rmAddr)
                .setLocalPort(info.lcPort).setReadSize(info.totalInByte).setWriteSize(info.totalOutByte)
                .setState(info.staus)
                .setCreatedSt(StringUtil.getFilteredStack(info.connectStack, "com.zentenia", 0))
                .setAccessedSt(StringUtil.getFilteredStack(info.accessStack, "com.zentenia", 0))
                .setRequested(info.onTrace);

        return data;
    }

    /**
     * Scans a snapshot for the first entry with a matching id and sets its one-shot request. If no
     * entry matches, it throws ResouceNotFoundException.
     */
    public void setAccessStackTrace(long id) throws ResourceMeter.ResouceNotFoundException {
        WeakReference<Object>[] objRefs = super.toArray();
        for (WeakReference<Object> objRef : objRefs) {
            if (objRef != null) {
                SocketObjInfo meta = (SocketObjInfo) objRef;
                if (meta.id == id) {
                    meta.onTrace = true;
                    return;
                }
            }
        }
        throw new ResourceMeter.ResouceNotFoundException("Socket information not found. id: " + id);
    }

}
