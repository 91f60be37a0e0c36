/*
 * A scheduled pool whose threads are named after the pool and whose runnables are wrapped for
 * timing before they are queued. It clears thread locals after each run, and once fully terminated
 * it runs the callback given to onTerminated, which the registration tracker uses to withdraw the
 * pool's registration.
 */
package com.velrerix.server.concurrent.core;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ScheduledThreadPoolExecutor} with named threads from the {@link ThreadManager} that times the runnables
 * it runs.
 */
final class ServerScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor implements
		ServerScheduledExecutorService, ConcurrentWeakServiceRegistrationTracker.Terminable {

	private final ExecutorServiceDelegate delegate = new ExecutorServiceDelegate();

	private final String poolName;

	private volatile Runnable terminationCallback;

	ServerScheduledThreadPoolExecutor(int coreSize, ThreadManager threadManager, String name) {
		// Uses the thread factory of ServerThreadPoolExecutor, so threads are named
		// "<name>-thread-<n>".
		super(coreSize, new ServerThreadPoolExecutor.ManagedThreadFactory(threadManager, name));
		this.poolName = name;
	}

	// execute and submit(Runnable) come here too.
	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return super.schedule(this.delegate.decorateForStatisticsTracking(command), delay, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		// A periodic task is queued as its timing wrapper, so each of its runs goes through that
		// wrapper.
		return super.scheduleAtFixedRate(this.delegate.decorateForStatisticsTracking(command), initialDelay, period,
			unit);
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return super.scheduleWithFixedDelay(this.delegate.decorateForStatisticsTracking(command), initialDelay, delay,
			unit);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// Called on the pool thread after every run of a task, including each repetition of a
		// periodic one, whether or not the task threw.
		this.delegate.clearThreadLocals();
	}

	@Override
	protected void terminated() {
		// Read once into a local because the volatile field may be replaced between a null check
		// and the call.
		Runnable callback = this.terminationCallback;
		if (callback != null) {
			callback.run();
		}
	}

	public void onTerminated(Runnable callback) {
		// Holds only one callback; a later call replaces the earlier one.
		this.terminationCallback = callback;
	}

	public long getAverageExecutionTime() {
		return this.delegate.getAverageExecutionTime(getCompletedTaskCount());
	}

	public long getExecutionTime() {
		return this.delegate.getExecutionTime();
	}

	public String getPoolName() {
		return this.poolName;
	}
}
