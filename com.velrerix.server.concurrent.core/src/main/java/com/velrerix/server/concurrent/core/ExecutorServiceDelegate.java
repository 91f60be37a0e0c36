/*
 * Wraps tasks so that each run's wall-clock time in milliseconds is added to one running total,
 * which a monitor guards against concurrent workers and readers. An executor passes in its own
 * completed-task count to turn that total into an average.
 */
package com.velrerix.server.concurrent.core;

import com.velrerix.server.concurrent.core.accessor.ThreadLocalAccessor;
import com.velrerix.server.concurrent.core.accessor.ThreadLocalAccessorFactory;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.EntryExitTraceLevel;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

/**
 * Delegate is decorating any {@link ScheduledExecutorService} or {@link ExecutorService} to provide necessary functions for
 * {@link ServerExecutorService} and {@link ServerScheduledExecutorService}
 */
final class ExecutorServiceDelegate {

    private static final Tracer TRACER = TracerFactory.createTracer(ExecutorServiceDelegate.class);

    private final ThreadLocalAccessor threadLocalAccessor = ThreadLocalAccessorFactory.newThreadLocalAccessor();

    private final boolean clearThreadLocals = false;

    private final Object monitor = new Object();

    /**
     * Sum in milliseconds of every finished wrapped run, including runs that threw; nothing here
     * resets it.
     */
    private long totalExecutionTime;

    /**
     * Hook for clearing contextual thread locals before a pooled thread is reused. Currently does nothing.
     */
    @EntryExitTraceLevel(Level.DEBUG)
    public void clearThreadLocals() {
    }

    public long getAverageExecutionTime(long completedTaskCount) {
        synchronized (this.monitor) {
            // With zero completed tasks the raw total is returned instead of dividing by zero.
            // Integer division truncates: a total of 10 ms over 3 tasks gives 3.
            return completedTaskCount == 0 ? this.totalExecutionTime : this.totalExecutionTime / completedTaskCount;
        }
    }

    public long getExecutionTime() {
        synchronized (this.monitor) {
            return this.totalExecutionTime;
        }
    }

    /**
     * Only runs of the returned wrapper are timed, so callers must submit it rather than the
     * original task.
     */
    public Runnable decorateForStatisticsTracking(Runnable delegate) {
        return new StatisticsGatheringRunnable(delegate);
    }

    private class StatisticsGatheringRunnable implements Runnable {

        private final Runnable delegate;

        public StatisticsGatheringRunnable(Runnable delegate) {
            this.delegate = delegate;
        }

        @EntryExitTraceLevel(Level.DEBUG)
        public void run() {
            long time = System.currentTimeMillis();
            try {
                this.delegate.run();
            } finally {
                // This sits in finally, so a task that throws still adds its elapsed time before
                // the exception propagates.
                time = System.currentTimeMillis() - time;
                synchronized (ExecutorServiceDelegate.this.monitor) {
                    ExecutorServiceDelegate.this.totalExecutionTime += time;
                }
            }
        }
    }
}
