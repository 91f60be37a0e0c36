/*
 * Presents an executor's statistics through the management interface. Every getter forwards to the
 * statistics object on each call, so the values are current rather than captured when this object
 * was made.
 */
package com.velrerix.server.concurrent.core;

import com.velrerix.server.management.proxy.concurrent.ExecutorServiceInfo;

/**
 * The {@link ExecutorServiceInfo} of an executor: its statistics, read when asked.
 */
final class StandardExecutorServiceInfo implements ExecutorServiceInfo {

	/**
	 * The source of every value returned; nothing is cached here.
	 */
	private final ExecutorServiceStatistics statistics;

	StandardExecutorServiceInfo(ExecutorServiceStatistics statistics) {
		this.statistics = statistics;
	}

	public String getPoolName() {
		return this.statistics.getPoolName();
	}

	public long getAverageExecutionTime() {
		return this.statistics.getAverageExecutionTime();
	}

	public long getExecutionTime() {
		return this.statistics.getExecutionTime();
	}

	public int getActiveCount() {
		return this.statistics.getActiveCount();
	}

	public int getPoolSize() {
		return this.statistics.getPoolSize();
	}

	public int getLargestPoolSize() {
		return this.statistics.getLargestPoolSize();
	}

	public int getMaximumPoolSize() {
		return this.statistics.getMaximumPoolSize();
	}
}
