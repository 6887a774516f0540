/*
 * Tracks the JVM's threads as weak-reference ThreadMeta entries and reports on them through the
 * platform ThreadMXBean. init creates the single shared instance; a second call logs and keeps the
 * first. The report builders fetch each thread's CPU time from the MXBean and store it in its
 * meta. resetMarkCpuTimeSize then moves every mark up to the latest sample, so each reported delta
 * is CPU time since the last reset. gc, getCount and getDump prune dead entries first. getDump,
 * sendIssue and getThreadDataList turn MXBean thread and deadlock information into dumps, issues
 * and thread lists.
 */
package com.zentenia.bpmagent.thread;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.dump.Dump;
import com.zentenia.bpmagent.dump.DumpObject;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.DateUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.LogUtil;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class ThreadMeter extends ResourceMeter<Thread> {
    public static void init(Logger logger) {
        if (instance != null) {
            LogUtil.shouldNotHappen(logger);
            return;
        }
        instance = new ThreadMeter(logger);
    }

    /**
     * Stays null until init runs. ThreadHelper and ThreadMeta.getDumpText dereference it without
     * checking.
     */
    public static ThreadMeter instance = null;

    private final ThreadMXBean threadBean;
    private long lastFullGcTime;
    /**
     * In milliseconds. gc runs its sweep of dead threads no more often than this.
     */
    private final long FULL_GC_INTERVAL = 10000;

    private ThreadMeter(Logger logger) {
        super(logger);

        this.threadBean = ManagementFactory.getThreadMXBean();
        // Starting the clock at construction means the first full sweep happens only after 10000
        // ms have passed.
        this.lastFullGcTime = System.currentTimeMillis();

        // When CPU time measurement is off, getThreadCpuTime returns -1, and that value would flow
        // into cpuTime and the deltas.
        if (threadBean.isThreadCpuTimeSupported()) {
            threadBean.setThreadCpuTimeEnabled(true);
        } else {
            LogUtil.shouldNotHappen(logger, "ThreadCpuTime NOT SUPPORTED.");
        }
    }

    public boolean isSynchronizerUsageSupported() {
        return threadBean.isSynchronizerUsageSupported();
    }

    public long getTotalStartedThreadCount() {
        return threadBean.getTotalStartedThreadCount();
    }

    public int getDaemonThreadCount() {
        return threadBean.getDaemonThreadCount();
    }

    public ThreadInfo getThreadInfo(long threadId) {
        if (threadBean == null) {
            return null;
        }

        return threadBean.getThreadInfo(threadId);
    }

    public ThreadInfo[] getThreadInfos() {
        if (threadBean == null) {
            return null;
        }

        // Both flags true, so each ThreadInfo includes its locked monitors and ownable
        // synchronizers as well as its stack.
        return threadBean.dumpAllThreads(true, true);
    }

    public ThreadInfo[] getDeadLocks() {
        if (threadBean == null) {
            return null;
        }

        // findDeadlockedThreads returns null when no thread is deadlocked. Callers therefore treat
        // a null result as "no deadlock".
        long DLIds[] = threadBean.findDeadlockedThreads();
        if (DLIds == null) {
            return null;
        }

        return threadBean.getThreadInfo(DLIds, true, true);
    }

    public static class ThreadMeta extends ResourceMeter.ResourceReference<Thread> implements DumpObject {
        public long id;     // thread id
        public long pId;
        public long startedTime; // time this meta was created
        /**
         * cpuTime holds the latest sample from getThreadCpuTime in nanoseconds, taken only when a
         * report is built, not continuously.
         */
        public long markCpuTime; // cpu time at the last mark reset
        public long cpuTime;

        /**
         * The queue given to super is the meter's refQueue, so the entry can be queued once the
         * thread becomes unreachable.
         */
        public ThreadMeta(Thread obj, ReferenceQueue<Thread> queue) {
            super(obj, queue);

            this.id = obj.getId();
            this.cpuTime = 0;
            this.startedTime = System.currentTimeMillis();
            this.markCpuTime = 0;
        }

        @Override
        public String getDumpText() {
            Thread thread = super.get();
            // A collected thread gives empty text, which keeps dumps from holding stale entries.
            if (thread == null) {
                return "";
            }

            StringBuilder dumpBuilder =
                new StringBuilder()
                        .append("[INFO]").append("\n").append("\n")
                        .append("ID: ").append(id)
                        .append(", PID: ").append(pId)
                        .append(", NAME: ").append(thread.getName())
                        .append(", GROUP: ").append(thread.getThreadGroup()!= null ? thread.getThreadGroup().getName() : "<null>")
                        .append(", Daemon: ").append(thread.isDaemon())
                        .append(", Priority: ").append(thread.getPriority())
                        .append(", Started: ").append(DateUtil.changeMilli2Format(startedTime))
                        .append(", CPU: ").append(cpuTime)
                        .append(", CPU(d): ").append(cpuTime - markCpuTime)
                        .append("\n");

            //Try to use thread mxbean
            ThreadInfo threadInfo = null;
            try {
                // The array call is used so that locked monitors and synchronizers come back too.
                // For a thread that has ended, the single element is null, which leads to the
                // Thread-based fallback below.
                threadInfo = instance.threadBean.getThreadInfo(new long[] {id}, true, true)[0];
            } catch (NoSuchMethodError e) {
            } catch (Throwable t) {
                if (!(t instanceof NoSuchMethodException)) {
                    instance.logger.error(t.getMessage());
                }
            }

            if (threadInfo != null) {
                StringBuilder infoBuilder = new StringBuilder();
                // on any failure while formatting, fall back to ThreadInfo.toString()
                try {
                    infoBuilder.append("Status: ").append(threadInfo.getThreadState().toString());
                    if (threadInfo.getLockName() != null) {
                        infoBuilder.append(" on " + threadInfo.getLockName());
                    }
                    if (threadInfo.getLockOwnerName() != null) {
                        infoBuilder.append(" owned by \"" + threadInfo.getLockOwnerName()
                                + "\" Id=" + threadInfo.getLockOwnerId());
                    }
                    if (threadInfo.isSuspended()) {
                        infoBuilder.append(" (suspended)");
                    }
                    if (threadInfo.isInNative()) {
                        infoBuilder.append(" (in native)");
                    }
                    infoBuilder.append("\n").append("\n");

                    int i = 0;
                    StackTraceElement[] stackTrace = threadInfo.getStackTrace();
                    if (stackTrace == null || stackTrace.length == 0) {
                        infoBuilder.append("<NO_STACK>").append("\n");
                    } else {
                        LockInfo lockInfo = threadInfo.getLockInfo();
                        MonitorInfo[] lockedMonitors =  threadInfo.getLockedMonitors();
                        int depthLimit = AgentConfig.getConfig().stackDepthLimit;

                        // Prints at most stackDepthLimit frames. Lock details follow each frame in
                        // the same layout as ThreadInfo.toString.
                        for (; i < stackTrace.length
                            && i < depthLimit; i++) {
                            StackTraceElement ste = stackTrace[i];
                            infoBuilder.append("+   " + ste.toString());
                            infoBuilder.append("\n");
                            // Only the top frame shows what the thread is blocked or waiting on.
                            // Other states add nothing.
                            if (i == 0 && lockInfo != null) {
                                Thread.State ts = threadInfo.getThreadState();
                                switch (ts) {
                                    case BLOCKED:
                                        infoBuilder.append("\t-  blocked on " + lockInfo);
                                        infoBuilder.append("\n");
                                        break;
                                    case WAITING:
                                        infoBuilder.append("\t-  waiting on " + lockInfo);
                                        infoBuilder.append("\n");
                                        break;
                                    case TIMED_WAITING:
                                        infoBuilder.append("\t-  waiting on " + lockInfo);
                                        infoBuilder.append("\n");
                                        break;
                                    default:
                                };
                            }

                            // Each monitor is printed under the frame where it was acquired. For
                            // example, a monitor with locked depth 2 appears after the third
                            // frame.
                            for (MonitorInfo mi : lockedMonitors) {
                                if (mi.getLockedStackDepth() == i) {
                                    infoBuilder.append("\t-  locked " + mi);
                                    infoBuilder.append("\n");
                                }
                            }
                        }

                        // After the loop, i equals the number of frames printed. With 30 frames
                        // and a limit of 20, i is 20 < 30, so "\t..." marks the cut-off.
                        if (i < stackTrace.length) {
                            infoBuilder.append("\t...");
                            infoBuilder.append("\n");
                        }
                    }

                    LockInfo[] locks = threadInfo.getLockedSynchronizers();
                    if (locks.length > 0) {
                        infoBuilder.append("\n").append("\tNumber of locked synchronizers = " + locks.length).append("\n");
                        for (LockInfo li : locks) {
                            infoBuilder.append("\t- " + li);
                            infoBuilder.append("\n");
                        }
                    }

                    dumpBuilder.append(infoBuilder);
                } catch (Exception e) {
                    dumpBuilder.append(threadInfo.toString());
                }
            } else {
                // Without MXBean data, the state and stack come straight from the Thread, with no
                // lock information.
                Dump.StackTraceDump stackDump = new Dump.StackTraceDump(0, thread.getStackTrace());

                dumpBuilder.append("Status: ").append(thread.getState().toString()).append("\n")
                    .append("\n").append(stackDump.getDumpText()).append("\n");
            }

            return dumpBuilder.toString();
        }
    }

    public static class DeadLockInfo implements DumpObject {
        private ThreadInfo info;

        public DeadLockInfo(ThreadInfo info) {
            this.info = info;
        }

        @Override
        public String getDumpText() {
            return "Found one Java-level deadlock:\n"
                 + "=============================\n"
                 + info.toString();
        }
    }

    @Override
    public int gc() {
        int gcCount = 0;
        long now = System.currentTimeMillis();

        // The base class's collection runs on every call. The sweep below adds its own removals to
        // the same count.
        gcCount = super.gc();

        // Example: with the last sweep at 0 ms, a call at 9999 ms only runs the base collection,
        // and a call at 10000 ms also sweeps.
        if (now - lastFullGcTime >= FULL_GC_INTERVAL) {
            WeakReference<Thread> objRefs[] = super.toArray();

            for(WeakReference<Thread> objRef : objRefs) {
                if (objRef == null) {
                    continue;
                }

                Thread thread = objRef.get();
                // Entries whose thread has been collected or has ended are removed. The count
                // grows only when removeResource reports it actually removed something.
                if (thread == null || !thread.isAlive()) {
                    if (super.removeResource(thread) != null) {
                        gcCount++;
                    }
                }
            } 
            lastFullGcTime = now;

            // A log line is written only for sweeps that removed at least one entry.
            if (gcCount > 0) {
                logger.debug("[{}] Garbage collected. count : {}, remaining : {}",
                       getClass().getSimpleName(), gcCount, size());
            }
        }
        return gcCount;
    }

    @Override
    public void onLeak(ResourceReference<Thread> resRef) {
        // threads are not reported as leaks
    }

    @Override
    public int getCount() {
        int count = 0;
        // Pruning first keeps the fallback size from counting threads that have ended.
        gc();
        if (threadBean != null) {
            count = threadBean.getThreadCount();
        } else {
            count = super.size();
        }
        return count;
    }

    @Override
    public ThreadMeta getResource(Thread thread) {
        return (ThreadMeta)super.getResource(thread);
    }

    public ThreadMeta addResource(Thread thread) {
        if (thread == null) {
            return null;
        }
        // Wrapping the thread in ThreadMeta with the shared refQueue is what lets the base class
        // notice when the thread is collected.
        Object threadInfo = super.addResource(new ThreadMeta(thread, refQueue)); 
        return (ThreadMeta)threadInfo;
    }

    public Dump getDump() {
        // Pruning first keeps dead or collected threads out of the dump.
        gc();

        Dump dump = new Dump("THREAD DUMP");

        WeakReference<Thread> objRefs[] = super.toArray();

        for(WeakReference<Thread> objRef : objRefs) {
            if (objRef != null) {
                // Each tracked meta contributes its getDumpText section. Deadlocked threads are
                // added again afterwards with the deadlock banner.
                dump.add((ThreadMeta)objRef);
            }
        }

        ThreadInfo[] deadLocks = getDeadLocks();
        if (deadLocks != null) {
            for (ThreadInfo deadLock : deadLocks) {
                dump.add(new DeadLockInfo(deadLock));
            }
        }
        return dump;
    }

    public GPB.Issue.Builder sendIssue(ThreadInfo[] infos, GPB.IssueType type) {
        try {
            // Over the limit, a bare builder with id 0 and the given type is returned, and onIssue
            // is not called. Callers can tell this case apart by the id.
            if (Bpm.instance.exceededIssueLimit()) {
                return GPB.Issue.newBuilder().setId(0).setType(type);
            }

            StringBuilder mb = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            int slimit = AgentConfig.getConfig().stackDepthLimit;

            // msg gets each ThreadInfo's full text. stacktrace gets the thread name, a blank line
            // and its filtered stack, in array order.
            for (ThreadInfo info : infos) {
                mb.append(info.toString());
                sb.append(info.getThreadName()).append("\n").append("\n")
                    .append(StringUtil.getFilteredStack(info.getStackTrace(), "com.zentenia", slimit))
                    .append("\n");
            }
            GPB.Issue.Builder issue = GPB.Issue.newBuilder()
                                .setId(Bpm.instance.ig2.newId())
                                .setOccurredAt(System.currentTimeMillis())
                                .setType(type)
                                .setMsg(mb.toString())
                                .setStacktrace(sb.toString());

            Bpm.instance.onIssue(issue);
            return issue;
        } catch (Throwable t) {
            // Any failure, including a null infos array, is logged and ends in a null return
            // rather than a partial issue.
            logger.error("Internal Error", t);
        }
        return null;
    }

    public GPB.ResThread.Builder getThreadDataList() {
        // The summary counts come from the MXBean, with deadLocked set to 0 when
        // findDeadlockedThreads returns null.
        long[] DLIds = threadBean.findDeadlockedThreads();
        GPB.ResThread.Builder listData 
                = GPB.ResThread.newBuilder()
                    .setTotalStarted(threadBean.getTotalStartedThreadCount())
                    .setActiveCount(threadBean.getThreadCount())
                    .setDeadLocked(DLIds == null ? 0 : DLIds.length)
                    .setDaemonCount(threadBean.getDaemonThreadCount());
        try {
            long threadIds[] = threadBean.getAllThreadIds();
            // This overload returns ThreadInfo without stack traces. Entries are null for threads
            // that ended after the ids were read, and those are skipped below.
            ThreadInfo[] threadInfos = threadBean.getThreadInfo(threadIds);

            Thread[] threadList = new Thread[threadIds.length];
            // The array is sized by the MXBean's thread count. enumerate silently drops threads
            // beyond that length, and such threads get placeholder values in createThreadData.
            ThreadHelper.getRootThreadGroup(Thread.currentThread()).enumerate(threadList);

            HashMap<Long, Thread> threadMap = new HashMap();
            for (Thread thread : threadList) {
                if (thread != null) threadMap.put(thread.getId(), thread);
            }

            for (ThreadInfo info : threadInfos) {
                if (info == null) {
                    continue;
                }

                listData.addInfo(createThreadData(info, threadMap.get(info.getThreadId())));
            }
        } catch (Throwable t) {
            // Any failure discards the partial list and rebuilds it purely from Thread objects
            // found by enumerating the root group.
            listData.clearInfo();
            {
                ThreadGroup rootGroup = ThreadHelper.getRootThreadGroup(Thread.currentThread());
                Thread[] threadList = new Thread[rootGroup.activeCount()];
                rootGroup.enumerate(threadList);
                for (Thread thread : threadList) {
                    if (thread != null) {
                        listData.addInfo(createThreadData(thread));
                    }
                }
            } 
        }
        return listData;
    }

    private GPB.ResThreadInfo.Builder createThreadData(ThreadInfo info, Thread thread) {
        if (info == null) {
            return null;
        }

        ThreadMeta meta = null;
        if (thread != null) {
            // Threads seen for the first time are registered here, so building the list also fills
            // the tracker.
            meta = getResource(thread);

            if (meta == null) {
                meta = addResource(thread);
            }
            // Example: mark 200000000 and a new sample of 500000000 ns give a delta of 300000000
            // ns.
            meta.cpuTime = threadBean.getThreadCpuTime(thread.getId());
        }

        GPB.ResThreadInfo.Builder data
                = GPB.ResThreadInfo.newBuilder()
                    .setId(info.getThreadId())
                    .setName(info.getThreadName());
  
        if (thread != null) {
            ThreadGroup group = thread.getThreadGroup();
            data.setParentId(meta.pId)
                .setGroupName(group != null ? group.getName() : "<Unknown>")
                .setIsDaemon(thread.isDaemon())
                .setPriority(thread.getPriority())
                .setStartedAt(meta.startedTime)
                .setState(thread.getState().toString())
                .setTotalCpuTime(meta.cpuTime)
                .setDeltaCpuTime(meta.cpuTime - meta.markCpuTime);
        } else {
            // Threads with no matching Thread object keep the MXBean id and name, with -1 and
            // "<Unknown>" markers in place of group, priority and state.
            data.setParentId(-1)
                .setGroupName("<Unknown>")
                .setPriority(-1)
                .setState("<Unknown>");
        }

        return data;
    }

    private GPB.ResThreadInfo.Builder createThreadData(Thread thread) {
        if (thread == null) {
            return null;
        }

        ThreadMeta meta = getResource(thread);
        if (meta == null) {
            meta = addResource(thread);
        }
        // Same refresh as the ThreadInfo variant. Every field here comes from the Thread itself.
        meta.cpuTime = threadBean.getThreadCpuTime(thread.getId());
        ThreadGroup group = thread.getThreadGroup();

        GPB.ResThreadInfo.Builder data
                = GPB.ResThreadInfo.newBuilder()
                    .setId(thread.getId())
                    .setName(thread.getName())
                    .setParentId(meta.pId)
                    .setGroupName(group != null ? group.getName() : "<Unknown>")
                    .setIsDaemon(thread.isDaemon())
                    .setPriority(thread.getPriority())
                    .setStartedAt(meta.startedTime)
                    .setState(thread.getState().toString())
                    .setTotalCpuTime(meta.cpuTime)
                    .setDeltaCpuTime(meta.cpuTime - meta.markCpuTime);

        return data;
    }

    public GPB.ResStackTraceInfo.Builder getThreadStackData(long id) {
        WeakReference<Thread> objRefs[] = super.toArray();

        for(WeakReference<Thread> objRef : objRefs) {
            if (objRef == null) {
                continue;
            }
            ThreadMeta info = (ThreadMeta)objRef;
            // Unlike ThreadHelper.getThread, a collected match is skipped and the scan goes on, so
            // a later live entry with the same id can still answer.
            if (info == null || info.id != id) {
                continue;
            }

            Thread thread = info.get();
            if (thread == null) {
                continue;
            }
            return ThreadHelper.getThreadStackData(thread);
        }

        // The same "<Garbage Collected>" reply is given for an id that was never tracked.
        return GPB.ResStackTraceInfo.newBuilder()
                    .setRequested(false)
                    .setCollected(true)
                    .setStacktraceAt(System.currentTimeMillis())
                    .setStacktrace("<Garbage Collected>");
    }

    public boolean resetMarkCpuTimeSize() {
        WeakReference<Thread> objRefs[] = super.toArray();
        for(WeakReference<Thread> objRef : objRefs) {
            if (objRef != null) {
                ThreadMeta meta = (ThreadMeta)objRef;
                // The mark takes the last stored sample, not a fresh reading, so the next delta
                // counts from whenever the previous report sampled this thread.
                meta.markCpuTime = meta.cpuTime;
            }
        }
        return true;
    }
}
