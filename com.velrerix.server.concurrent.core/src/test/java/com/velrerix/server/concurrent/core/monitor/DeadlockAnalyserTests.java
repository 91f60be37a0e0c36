/*
 * Checks that DeadlockAnalyser reports nothing while no threads are stuck, and one deadlock when
 * two threads each hold one lock and wait for the other's. The barrier makes both threads take
 * their first lock before either asks for its second, so the cycle forms on every run. The test
 * then polls, because the second lock calls may not have blocked yet when polling begins.
 */
package com.velrerix.server.concurrent.core.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerix.server.concurrent.core.monitor.DeadlockAnalyser.Deadlock;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

public class DeadlockAnalyserTests {

    @Test
    public void findsTheDeadlockOfTwoThreadsAndNoneOtherwise() throws Exception {
        DeadlockAnalyser analyser = new DeadlockAnalyser();
        // Baseline taken before any of this test's locks exist.
        assertEquals(0, analyser.findDeadlocks().length);

        ReentrantLock a = new ReentrantLock();
        ReentrantLock b = new ReentrantLock();
        CyclicBarrier bothLocked = new CyclicBarrier(2);
        Thread first = lockBoth("first", a, b, bothLocked);
        Thread second = lockBoth("second", b, a, bothLocked);

        Deadlock[] deadlocks = new Deadlock[0];
        // Polls up to 100 times at 50 ms intervals, about five seconds, and stops at the first
        // report.
        for (int i = 0; i < 100 && deadlocks.length == 0; i++) {
            Thread.sleep(50);
            deadlocks = analyser.findDeadlocks();
        }
        assertEquals(1, deadlocks.length);
        String text = deadlocks[0].toString();
        // Each thread must appear both as waiter and as holder, so both directions of the cycle
        // are checked.
        assertTrue(text, text.contains("'first' waits for") && text.contains("held by 'second'"));
        assertTrue(text, text.contains("'second' waits for") && text.contains("held by 'first'"));
        // Lock waits are not interruptible: the daemon threads stay until the test JVM ends.
        first.interrupt();
        second.interrupt();
    }

    /**
     * Starts a daemon thread that locks held, waits at the barrier for its partner, then blocks
     * locking wanted; giving the two threads the locks in opposite order forms the cycle. Daemon
     * status lets the JVM exit although these threads never finish.
     */
    private static Thread lockBoth(String name, final ReentrantLock held, final ReentrantLock wanted,
            final CyclicBarrier bothLocked) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                held.lock();
                try {
                    bothLocked.await();
                    wanted.lock();
                } catch (Exception e) {
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
