/*
 * Checks that a thread-local accessor from ThreadLocalAccessorFactory can read, change and remove
 * the thread-local values of another, parked thread. The other thread sets a plain and a
 * concurrent thread local, signals through the set latch, waits on done and then records what it
 * sees. The two latches fix the order, so the test thread inspects and alters the values only
 * after both sets and before the other thread's reads.
 */
package com.velrerix.server.concurrent.core.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SunThreadLocalAccessorTests {

    private static final ThreadLocal<String> PLAIN = new ThreadLocal<String>();

    private static final ConcurrentThreadLocal<String> CONCURRENT = new ConcurrentThreadLocal<String>();

    @Test
    public void readsWritesAndRemovesAnotherThreadsThreadLocals() throws Exception {
        final CountDownLatch set = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        // Filled by the other thread once done is released, index 0 for PLAIN and 1 for
        // CONCURRENT, and read here after the join.
        final String[] seen = new String[2];
        Thread other = new Thread(new Runnable() {
            public void run() {
                PLAIN.set("plain");
                CONCURRENT.set("concurrent");
                set.countDown();
                try {
                    done.await();
                } catch (InterruptedException e) {
                }
                seen[0] = PLAIN.get();
                seen[1] = CONCURRENT.get();
            }
        });
        other.start();
        // Bounded wait, so a thread that never sets its values fails the test instead of hanging
        // it.
        assertTrue(set.await(5, TimeUnit.SECONDS));

        ThreadLocalAccessor accessor = ThreadLocalAccessorFactory.newThreadLocalAccessor();
        assertEquals("plain", value(accessor, other, PLAIN).get());
        ThreadLocalData concurrent = value(accessor, other, CONCURRENT);
        assertEquals("concurrent", concurrent.get());
        concurrent.set("changed");
        // Removing PLAIN before done is released is why the other thread then reads null for it,
        // while the set on the concurrent entry shows up there as 'changed'.
        accessor.removeThreadLocal(PLAIN, other);
        done.countDown();
        other.join(5000);

        assertNull(seen[0]);
        assertEquals("changed", seen[1]);
    }

    /**
     * Finds the accessor's entry for a thread local by identity among the thread's entries, and
     * throws AssertionError if the thread has none for it.
     */
    private static ThreadLocalData value(ThreadLocalAccessor accessor, Thread thread, ThreadLocal<?> threadLocal) {
        for (ThreadLocalData data : accessor.threadLocals(thread)) {
            if (data.getThreadLocal() == threadLocal) {
                return data;
            }
        }
        throw new AssertionError("not found");
    }
}
