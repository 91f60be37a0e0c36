/*
 * Adapts an executor service from the kernel's ExecutorManager to Catalina's Executor lifecycle,
 * so connectors can hand request work to it. The pool is made only in start, using the sizes and
 * keep-alive fixed at construction. It is held in a volatile field so request threads see it once
 * it is published. execute forwards to that pool and stop shuts it down. Lifecycle events bracket
 * both start and stop through a shared LifecycleSupport, which also keeps the registered
 * listeners.
 */
package com.velrerix.server.servlet.tomcat;

import com.velrerix.server.concurrent.core.ExecutorManager;
import com.velrerix.server.kernel.core.SubsystemRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Executor;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.util.LifecycleSupport;

/**
 * Tomcat's request thread pool: an executor of the {@link ExecutorManager}, made when Tomcat starts it and shut
 * down when Tomcat stops it. Threads grow from the minimum to the maximum size and idle ones above the minimum end
 * after the keep-alive period (milliseconds).
 */
public final class DelegatingExecutor implements Executor {

    private final LifecycleSupport lifecycle = new LifecycleSupport(this);

    private final ExecutorManager executorManager;

    private final SubsystemRegistry subsystemRegistry;

    private final int minSize;

    private final int maxSize;

    private final int keepAlivePeriod;

    private final String name;

    /**
     * Null until start runs, so execute may only be called after start.
     */
    private volatile ExecutorService delegate;

    public DelegatingExecutor(ExecutorManager executorManager, SubsystemRegistry subsystemRegistry, int minSize, int maxSize,
        int keepAlivePeriod, String name) {
        this.executorManager = executorManager;
        this.subsystemRegistry = subsystemRegistry;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.keepAlivePeriod = keepAlivePeriod;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void execute(Runnable command) {
        this.delegate.execute(command);
    }

    public void start() throws LifecycleException {
        this.lifecycle.fireLifecycleEvent(BEFORE_START_EVENT, null);
        // A SynchronousQueue stores no tasks, so each command goes straight to a thread instead of
        // waiting in a queue. The keep-alive is in milliseconds, so a value of 60000 lets idle
        // threads above the minimum live for one minute. The subsystem is looked up by this class
        // so the pool is attributed to it.
        this.delegate = this.executorManager.newExecutorService(this.name, this.subsystemRegistry.getSubsystemByClass(getClass()),
            this.minSize, this.maxSize, this.keepAlivePeriod, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
        this.lifecycle.fireLifecycleEvent(START_EVENT, null);
        this.lifecycle.fireLifecycleEvent(AFTER_START_EVENT, null);
    }

    public void stop() throws LifecycleException {
        this.lifecycle.fireLifecycleEvent(BEFORE_STOP_EVENT, null);
        this.lifecycle.fireLifecycleEvent(STOP_EVENT, null);
        // This check lets stop run even if start never ran or failed before the pool was made.
        if (this.delegate != null) {
            this.delegate.shutdown();
        }
        this.lifecycle.fireLifecycleEvent(AFTER_STOP_EVENT, null);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        this.lifecycle.addLifecycleListener(listener);
    }

    public LifecycleListener[] findLifecycleListeners() {
        return this.lifecycle.findLifecycleListeners();
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        this.lifecycle.removeLifecycleListener(listener);
    }
}
