package com.velrerix.server.concurrent.core;

import java.util.concurrent.Callable;

/**
 * It is a simpler version of a {@link ScheduledExecutorService} used for scheduling actions repeatedly
 *
 */
public interface RepeatScheduler {

	/**
	 * Schedules a repeatable action
	 * 
	 * @param ticker repeats ticker
	 * @param action callable action
	 */
	void schedule(Ticker ticker, Callable<Void> action);

	/**
	 * Cancel the action
	 * 
	 * @param ticker repeats ticker
	 */
	void cancel(Ticker ticker);
	
}
