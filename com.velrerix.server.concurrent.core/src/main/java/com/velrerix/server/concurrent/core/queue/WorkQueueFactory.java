package com.velrerix.server.concurrent.core.queue;

import java.util.concurrent.BlockingQueue;

/**
 * Makes work queues for executors.
 */
public interface WorkQueueFactory {

	/**
	 * @param capacity the most tasks the queue holds
	 * @return a new work-stealing queue
	 */
	BlockingQueue<Runnable> newStealingWorkQueue(int capacity);
}
