/*
 * A thread pool that names its threads after the pool, wraps every task for timing and clears
 * thread locals after each task. Each task also runs with the trace application name of the thread
 * that submitted it. Once fully terminated, the pool runs the callback given to onTerminated,
 * which the registration tracker uses to withdraw the pool's registration.
 */
package com.velrerix.server.concurrent.core;

import com.velrerix.server.serviceability.tracing.TracingService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadPoolExecutor} with named threads from the {@link ThreadManager} that times the tasks it runs. Each
 * task runs with the trace application name of the thread that handed it in.
 */
final class ServerThreadPoolExecutor extends ThreadPoolExecutor implements ServerExecutorService,
		ConcurrentWeakServiceRegistrationTracker.Terminable {

	private final ExecutorServiceDelegate delegate = new ExecutorServiceDelegate();

	private final String poolName;

	private final TracingService tracingService;

	private volatile Runnable terminationCallback;

	ServerThreadPoolExecutor(int coreSize, int maxSize, long keepAlivePeriod, TimeUnit keepAliveUnit,
			ThreadManager threadManager, BlockingQueue<Runnable> queue, String name,
			RejectedExecutionHandler rejectedExecutionHandler, TracingService tracingService) {
		super(coreSize, maxSize, keepAlivePeriod, keepAliveUnit, queue, new ManagedThreadFactory(threadManager, name),
			rejectedExecutionHandler);
		this.poolName = name;
		this.tracingService = tracingService;
	}

	ServerThreadPoolExecutor(int coreSize, int maxSize, long keepAlivePeriod, TimeUnit keepAliveUnit,
			ThreadManager threadManager, BlockingQueue<Runnable> queue, String name, TracingService tracingService) {
		// With no handler given, AbortPolicy rejects a task the pool cannot take by throwing
		// RejectedExecutionException.
		this(coreSize, maxSize, keepAlivePeriod, keepAliveUnit, threadManager, queue, name, new AbortPolicy(),
			tracingService);
	}

	/**
	 * The inherited submit and invokeAll methods pass their tasks to execute, so they get the same
	 * timing and naming wrapper.
	 */
	@Override
	public void execute(Runnable command) {
		final Runnable task = this.delegate.decorateForStatisticsTracking(command);
		// Read on the submitting thread before the task is queued, so the pool thread can set it
		// later.
		final String applicationName = this.tracingService.getCurrentApplicationName();
		super.execute(new Runnable() {

			public void run() {
				tracingService.setCurrentApplicationName(applicationName);
				try {
					task.run();
				} finally {
					// Reset in finally so that a later task on the same pooled thread does not
					// inherit this name, even when the task threw.
					tracingService.setCurrentApplicationName(null);
				}
			}
		});
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// Here r is the wrapper passed to super.execute, not the caller's command.
		this.delegate.clearThreadLocals();
	}

	@Override
	protected void terminated() {
		Runnable callback = this.terminationCallback;
		if (callback != null) {
			callback.run();
		}
	}

	public void onTerminated(Runnable callback) {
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

	/**
	 * Names the threads <code>&lt;pool name&gt;-thread-&lt;n&gt;</code>.
	 */
	static final class ManagedThreadFactory implements ThreadFactory {

		private final ThreadManager threadManager;

		private final String poolName;

		/**
		 * Atomic because threads may be created from several submitting threads at once. Numbering
		 * starts at 1, so a pool named "io" gets "io-thread-1", then "io-thread-2".
		 */
		private final AtomicInteger count = new AtomicInteger();

		ManagedThreadFactory(ThreadManager threadManager, String poolName) {
			this.threadManager = threadManager;
			this.poolName = poolName;
		}

		public Thread newThread(Runnable runnable) {
			return this.threadManager.newThread(runnable, this.poolName + "-thread-" + this.count.incrementAndGet());
		}
	}
}
