/*
 * A Future that is already complete when constructed and holds a fixed value, letting code that
 * expects a Future receive an existing result with no task behind it.
 */
package com.velrerix.server.kernel.core.internal;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class StaticFuture<T> implements Future<T> {

    private final T value;

    public StaticFuture(T value) {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Nothing is running, so cancellation never succeeds and isCancelled stays false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public T get() throws InterruptedException, ExecutionException {
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Returns at once whatever the timeout, so neither waiting nor a TimeoutException ever
        // occurs.
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCancelled() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDone() {
        return true;
    }
}
