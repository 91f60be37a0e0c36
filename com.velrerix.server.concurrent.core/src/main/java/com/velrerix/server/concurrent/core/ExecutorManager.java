package com.velrerix.server.concurrent.core;

import com.velrerix.server.kernel.core.Subsystem;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

/**
 * Makes the executors of the server, each owned by a subsystem and published as an
 * <code>ExecutorServiceInfo</code> service.
 */
public interface ExecutorManager {

	/**
	 * rejectedExecutionHandler decides what happens to tasks the executor cannot take.
	 */
	ServerExecutorService newExecutorService(String name, Subsystem owner, int coreSize, int maxSize,
			long keepAlivePeriod, TimeUnit keepAliveUnit, BlockingQueue<Runnable> queue,
			RejectedExecutionHandler rejectedExecutionHandler);

	ServerExecutorService newExecutorService(String name, Subsystem owner, int coreSize, int maxSize,
			long keepAlivePeriod, TimeUnit keepAliveUnit, BlockingQueue<Runnable> queue);

	/**
	 * coreSize is the number of threads kept for scheduled tasks.
	 */
	ServerScheduledExecutorService newScheduledExecutorService(String name, Subsystem owner, int coreSize);
}
