/*
 * Holds the single result of starting a bundle's application context, so one thread can publish it
 * and others can block until it arrives. Each handOff sets either a context or a throwable under
 * one lock and wakes all waiters on its condition. Both get methods wait on that condition until
 * isDone sees a result, then processResult returns the context or wraps the throwable. Cancel and
 * isCancelled always return false.
 */
package com.velrerix.server.kernel.core.internal;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.ApplicationContext;

/**
 * A simple Future of an ApplicationContext.
 * 
 * The {@link ApplicationContext} given to
 * {@link ApplicationContextFuture#handOff(ApplicationContext)} is returned by
 * the Future.
 * 
 * Note that cancel operations are no-ops. Cancelation is not supported by this
 * Future.
 * 
 */
final class ApplicationContextFuture implements Future<ApplicationContext> {

    /**
     * Guards both result fields. isDone takes it again while get already holds it, which works
     * because ReentrantLock lets the owning thread re-enter.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private final Condition available = lock.newCondition();

    private ApplicationContext context;

    private Throwable throwable;

    public void handOff(ApplicationContext context) {
        lock.lock();
        try {
            this.context = context;
            // Clearing the other field means a later hand-off replaces an earlier one, so the last
            // call wins. A null argument leaves both fields null, and waiters keep waiting.
            this.throwable = null;
            this.available.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void handOff(Throwable throwable) {
        lock.lock();
        try {
            this.context = null;
            this.throwable = throwable;
            this.available.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    public ApplicationContext get() throws InterruptedException,
            ExecutionException {
        lock.lock();
        try {
            if (isDone()) {
                return processResult();
            }

            // Looping guards against spurious wakeups.
            while (!isDone()) {
                available.await();
            }
            return processResult();
        } finally {
            lock.unlock();
        }
    }

    public ApplicationContext get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        lock.lock();
        try {
            if (isDone()) {
                return processResult();
            }

            long nanos = unit.toNanos(timeout);
            while (!isDone()) {
                if (nanos <= 0) {
                    throw new TimeoutException("Timeout while waiting.");
                }
                // awaitNanos returns the time left. For example, 2 seconds becomes 2,000,000,000
                // nanos, and each wakeup without a result lowers it until it reaches zero or
                // below, which throws TimeoutException.
                nanos = available.awaitNanos(nanos);
            }

            return processResult();
        } finally {
            lock.unlock();
        }
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isDone() {
        lock.lock();
        try {
            return this.context != null || this.throwable != null;
        } finally {
            lock.unlock();
        }
    }

    private ApplicationContext processResult() throws ExecutionException {
        if (context == null) {
            throw new ExecutionException(throwable);
        }

        return context;
    }

}
