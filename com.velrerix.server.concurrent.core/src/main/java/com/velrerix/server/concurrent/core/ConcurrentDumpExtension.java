/*
 * Writes a diagnostic dump section describing every live JVM thread, then any detected deadlocks,
 * then the output of a supplied dependency monitor, and finally closes the section. Thread details
 * come from the platform ThreadMXBean. The matching Thread objects are found by enumerating the
 * root thread group, because thread-local values and the managed-thread check need the Thread
 * itself rather than its ThreadInfo. Each thread-local value is written through a wrapper that
 * calls toString only on a few JDK value types.
 */
package com.velrerix.server.concurrent.core;

import com.velrerix.server.concurrent.core.accessor.ThreadLocalAccessor;
import com.velrerix.server.concurrent.core.accessor.ThreadLocalAccessorFactory;
import com.velrerix.server.concurrent.core.accessor.ThreadLocalData;
import com.velrerix.server.concurrent.core.monitor.DeadlockAnalyser;
import com.velrerix.server.concurrent.core.monitor.DeadlockAnalyser.Deadlock;
import com.velrerix.server.serviceability.ffdc.DumpExtension;
import com.velrerix.server.serviceability.ffdc.DumpWriter.ListWriter;
import com.velrerix.server.serviceability.ffdc.DumpWriter.MapWriter;
import com.velrerix.server.serviceability.ffdc.DumpWriter.SectionWriter;
import com.velrerix.server.serviceability.ffdc.Dumpable;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

final class ConcurrentDumpExtension implements DumpExtension {

    private final ThreadManager threadManager;

    private final ThreadLocalAccessor threadLocalAccessor;

    private final DeadlockAnalyser deadlockAnalyser;

    private final ThreadMXBean threadBean;

    private final Dumpable applicationContextDependencyMonitor;

    /**
     * Caps how many times findThreads enlarges its buffer and enumerates again.
     */
    private static final int THREAD_LIST_TRIES = 12;

    /**
     * Factor applied to the active-thread count for the first buffer and to each later buffer
     * size; the headroom is needed because activeCount is only an estimate.
     */
    private static final int ACTIVE_COUNT_TOLERANCE = 2;

    public ConcurrentDumpExtension(ThreadManager threadManager, Dumpable applicationContextDependencyMonitor) {
        this.threadLocalAccessor = ThreadLocalAccessorFactory.newThreadLocalAccessor();
        this.deadlockAnalyser = new DeadlockAnalyser();
        this.threadManager = threadManager;
        this.threadBean = ManagementFactory.getThreadMXBean();
        this.applicationContextDependencyMonitor = applicationContextDependencyMonitor;
    }

    @Override
    public void dump(SectionWriter mainSection) {
        long[] threadIds = threadBean.getAllThreadIds();
        // The second argument limits each captured stack trace to 32 frames; ThreadInfo entries
        // are null for ids whose thread is no longer alive.
        ThreadInfo[] threadInfos = threadBean.getThreadInfo(threadIds, 32);

        // Builds the id-to-Thread map after the ThreadInfos are taken, so a thread that exits in
        // between has no entry and is skipped below.
        Map<Long, Thread> threads = findThreads(threadInfos);

        ListWriter list = mainSection.list("threads");
        for (ThreadInfo threadInfo : threadInfos) {
            // A thread that ended while the dump read it is left out.
            Thread thread = threadInfo == null ? null : threads.get(threadInfo.getThreadId());
            if (thread == null) {
                continue;
            }
            MapWriter<ListWriter<SectionWriter>> threadWriter = list.map();

            dumpBaseInformation(threadWriter, threadInfo, thread);

            dumpThreadLocals(threadWriter, thread);

            threadWriter.end();
        }
        list.end();

        // Check for deadlocks.
        dumpDeadlocks(mainSection);

        applicationContextDependencyMonitor.dump(mainSection);

        // End
        mainSection.end();
    }

    private void dumpDeadlocks(SectionWriter mainSection) {
        Deadlock[] deadlocks = deadlockAnalyser.findDeadlocks();
        // The list is always opened and ended, so an empty "deadlocks" list is written when none
        // are found.
        ListWriter deadlockList = mainSection.list("deadlocks");
        if(deadlocks.length > 0) {
            for (Deadlock deadlock : deadlocks) {
                deadlockList.scalar(deadlock.toString());
            }
        }
        deadlockList.end();
    }

    private void dumpThreadLocals(MapWriter<ListWriter<SectionWriter>> threadWriter, Thread thread) {
        // [THREAD LOCALS]
        ThreadLocalData[] threadLocals = threadLocalAccessor.threadLocals(thread);
        ListWriter threadLocalList = threadWriter.list("thread-locals");
        for (ThreadLocalData threadLocalData : threadLocals) {
            ThreadLocal<?> threadLocal = threadLocalData.getThreadLocal();

            // Entries whose ThreadLocal reference is null are skipped and produce no map in the
            // list.
            if (threadLocal != null) {
                try {
                    threadLocalList.map().
                        scalar("name", threadLocal.getClass().getName()).
                        scalar("type", threadLocal.getClass().getSimpleName()).
                        scalar("value", new DeadlockSafeToString(threadLocalData.get())).
                    end();
                } catch (NoClassDefFoundError ncdfe) {
                    threadLocalList.map().
                        scalar("error", ncdfe.getMessage());
                }
            }
        }
        threadLocalList.end();
    }

    private void dumpBaseInformation(MapWriter<ListWriter<SectionWriter>> threadWriter, ThreadInfo threadInfo, Thread thread) {
        threadWriter.scalar("thread-id", threadInfo.getThreadId());
        threadWriter.scalar("name", threadInfo.getThreadName());
        threadWriter.scalar("state", threadInfo.getThreadState());
        threadWriter.scalar("name", threadInfo.getThreadName());
        threadWriter.scalar("blocked-time", threadInfo.getBlockedTime());
        threadWriter.scalar("blocked-count", threadInfo.getBlockedCount());
        threadWriter.scalar("waited-time", threadInfo.getWaitedTime());
        threadWriter.scalar("waited-count", threadInfo.getWaitedCount());
        threadWriter.scalar("is-managed", threadManager.isEngineManagedThread(thread));

        // Dump the thread it's currently waiting on and so on.
        threadWriter.scalar("lock-owner-id", threadInfo.getLockOwnerId());
        threadWriter.scalar("lock-owner-name", threadInfo.getLockOwnerName());
        threadWriter.scalar("lock-name", threadInfo.getLockName());

        // Stack traces
        threadWriter.list("stack-trace").scalar(threadInfo.getStackTrace());

        // If this thread triggered the ffdc.
        threadWriter.scalar("is-triggering-thread", thread.equals(Thread.currentThread()));
    }

    // Find all live threads by enumerating the root thread group; a lookup may yield null if the thread has
    // exited. If the list keeps overflowing the buffer, return what we successfully managed.
    private Map<Long, Thread> findThreads(ThreadInfo[] threadInfos) {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }

        // With 10 active threads the first buffer holds 20.
        Thread[] dump = new Thread[root.activeCount() * ACTIVE_COUNT_TOLERANCE];
        int recorded = Integer.MAX_VALUE;

        int attempts = 0;
        // Thread.enumerate silently drops threads that do not fit, so a result equal to the buffer
        // length may mean it overflowed. For example, if 20 threads are returned into a 20-slot
        // buffer, the buffer doubles to 40 and enumeration is retried, up to THREAD_LIST_TRIES
        // attempts. The loop stops as soon as enumeration returns fewer threads than the buffer
        // length.
        while ((attempts++) < THREAD_LIST_TRIES && (recorded = root.enumerate(dump)) >= dump.length) {
            dump = new Thread[dump.length * ACTIVE_COUNT_TOLERANCE];
        }

        // The map is keyed by Thread.getId(), which is the same id that ThreadInfo.getThreadId()
        // reports, so dump can look threads up directly.
        Map<Long, Thread> results = new HashMap<Long, Thread>(recorded);

        for (int i = 0; i < recorded; i++) {
            Thread thread = dump[i];

            results.put(Long.valueOf(thread.getId()), thread);
        }

        return results;
    }

    public String getName() {
        // Strips the class segment, so
        // "com.velrerix.server.concurrent.core.ConcurrentDumpExtension" becomes
        // "com.velrerix.server.concurrent".
        return this.getClass().getCanonicalName().replace(".core." + ConcurrentDumpExtension.class.getSimpleName(), "");
    }

    /**
     * Holds one thread-local value and produces its text only when the writer asks for it.
     */
    private class DeadlockSafeToString {

        private final Object object;

        private DeadlockSafeToString(Object object) {
            this.object = object;
        }

        @Override
        public String toString() {
            // Only these JDK value types use their own toString; for example, Integer 5 becomes
            // "5".
            if (object instanceof Character
                    || object instanceof Number
                    || object instanceof String
                    || object instanceof Boolean) {
                return object.toString();
            }

            if (object != null) {
                // Any other object becomes its class name plus its identity hash in decimal, such
                // as "java.util.HashMap@12345", so none of the object's own methods are called.
                return new StringBuilder()
                    .append(object.getClass().getName())
                    .append("@")
                    .append(System.identityHashCode(object))
                    .toString();
            }

            // A null value is written as the literal text "null".
            return "null";
        }

    }

}
