/*
 * Finds live threads by id among the weak references tracked by ThreadMeter.instance, then changes
 * their priority, suspends, interrupts or stops them. Each action logs the attempt and returns
 * true only when the call on the thread finished without throwing. ThreadMeter.init must have run
 * first, because getThread reads ThreadMeter.instance directly. Only threads already registered
 * with that meter can be found, even if they are alive in the JVM. The stack-trace helpers turn a
 * stack into a filtered text field of a GPB.ResStackTraceInfo builder.
 */
package com.zentenia.bpmagent.thread;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.StringUtil;

import java.lang.ref.WeakReference;

public class ThreadHelper {
    public static ThreadGroup getRootThreadGroup(Thread thread) {
        return getRootThreadGroup(thread.getThreadGroup());
    }

    /**
     * Walks up getParent until a group has no parent and returns that top group. Enumerating it
     * reaches every thread group in the JVM.
     */
    private static ThreadGroup getRootThreadGroup(ThreadGroup group) {
        ThreadGroup pGroup = group.getParent();
        if (pGroup == null) {
            return group;
        }
        return getRootThreadGroup(pGroup);
    }

    public static boolean setPriority(Logger logger, long id, int priority) {
        logger.info("[Thread] Attempt to change priority. id:{}", id);

        // Unlike the other actions, this does not check isAlive before setting the priority.
        Thread thread = getThread(logger, id);
        if (thread == null) {
            logger.error("[Thread] Failed to stop thread. the thread does not exist. {}", id);
            return false;
        }

        try {
            // Thread.setPriority throws IllegalArgumentException for values outside
            // MIN_PRIORITY..MAX_PRIORITY (1..10). That lands in the catch below, and the method
            // returns false.
            thread.setPriority(priority);
            logger.info("[Thread] Priority change completed. id: {}", id);
            return true;
        } catch (Throwable t) {
            logger.error("[Thread] failed to set thread priority. error: {} id:{}", t.getMessage(), id);
        }

        return false;
    }

    public static boolean suspend(Logger logger, long id) {
        logger.info("[Thread] Attempt to suspend. id:{}", id);

        Thread thread = getThread(logger, id);
        if (thread == null || !thread.isAlive()) {
            logger.error("[Thread] Failed to stop thread. the thread does not exist or is not alive. {}", id);
            return false;
        }

        try {
            thread.suspend();
            logger.info("[Thread] Suspend completed. id: {}", id);
            return true;
        } catch (Throwable t) {
            logger.error("[Thread] Failed to suspend thread. error: {} id: {}", t.getMessage(), id);
        }

        return false;
    }

    public static boolean interrupt(Logger logger, long id) {
        logger.info("[Thread] Attempt to interrupt. id:{}", id);

        Thread thread = getThread(logger, id);
        if (thread == null || !thread.isAlive()) {
            logger.error("[Thread] Failed to stop thread. the thread does not exist or is not alive. {}", id);
            return false;
        }

        try {
            // A thread whose interrupt flag is already set is not interrupted again, but the call
            // still counts as completed and returns true.
            if (!thread.isInterrupted()) {
                thread.interrupt();
            }
            logger.info("[Thread] Interrupt completed. id:{}", id);
            return true;
        } catch (Throwable t) {
            logger.error("[Thread] Failed to interrupt. error: {} id: {}", t.getMessage(), id);
        }

        return false;
    }

    public static boolean stop(Logger logger, long id) {
        logger.info("[Thread] Attempt to stop. id: {}", id);

        Thread thread = getThread(logger, id);

        if (thread == null || !thread.isAlive()) {
            logger.error("[Thread] Failed to stop thread. the thread does not exist or is not alive. {}", id);
            return false;
        }

        // A RUNNABLE thread whose top frame is a native method is refused. Other states skip this
        // check.
        if (thread.getState() == Thread.State.RUNNABLE) {
            StackTraceElement[] stacks = thread.getStackTrace();
            // getStackTrace can return an empty array, so the length is checked before stacks[0]
            // is read.
            if (stacks != null && stacks.length > 0 && stacks[0].isNativeMethod()) {
                logger.error("[Thread] Failed to stop thread because running native method. id: {}", id);
                return false;
            }
        }

        try {
            thread.stop();
            logger.info("[Thread] Stop completed. id:{}", id);
            return true;
        } catch (Throwable t) {
            logger.error("[Thread] Failed to stop. error: {} id: {}", t.getMessage(), id);
        }
        return false;
    }

    public static Thread getThread(Logger logger, long id) {
        // ThreadMeter.instance is null until ThreadMeter.init runs, and this line would then throw
        // NullPointerException.
        WeakReference<Thread> objRefs[] = ThreadMeter.instance.toArray();

        for(WeakReference<Thread> objRef : objRefs) {
            ThreadMeter.ThreadMeta info = (ThreadMeter.ThreadMeta)objRef;

            if (info == null) {
                continue;
            } else if (info.id != id) {
                continue;
            }

            // The first entry with a matching id decides the result. If its thread has been
            // collected, null is returned without looking at later entries.
            Thread thread = info.get();
            if (thread == null) {
                logger.error("[Thread] thread has already been garbage collected. id: {}", id);
                return null;
            }
            return thread;
        }

        logger.error("[Thread] no thread meta. id: {}", id);
        return null;
    }

    public static GPB.ResStackTraceInfo.Builder getThreadStackData(Thread thread) {
        return getThreadStackData(thread.getStackTrace());
    }

    public static GPB.ResStackTraceInfo.Builder getThreadStackData(StackTraceElement[] stack) {
        // Marked as collected but not requested, and stamped with the current time before the
        // stack is formatted.
        GPB.ResStackTraceInfo.Builder data
                = GPB.ResStackTraceInfo.newBuilder()
                    .setRequested(false)
                    .setCollected(true)
                    .setStacktraceAt(System.currentTimeMillis());
        try {
            // Keeps frames according to the "com.zentenia" filter and the configured
            // stackDepthLimit. Any failure replaces the text with "<ERROR:message>", so callers
            // always get a builder back.
            data.setStacktrace(StringUtil.getFilteredStack(stack, "com.zentenia", AgentConfig.getConfig().stackDepthLimit));
        } catch (Throwable ne) {
            data.setStacktrace("<ERROR:" + ne.getMessage() + ">");
        }
        return data;
    }

}
