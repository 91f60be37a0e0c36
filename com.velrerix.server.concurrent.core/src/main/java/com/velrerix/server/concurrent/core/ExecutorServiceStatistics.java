package com.velrerix.server.concurrent.core;

/**
 * Interface which extends {@link ExecutorService} or {@link ScheduledExecutorService} with more useful method for
 * monitoring an {@link Executor}
 * 
 */
public interface ExecutorServiceStatistics {

	/**
	 * Get the average execution time of the executed tasks.
	 *  
	 * @return the average execution time of the executed tasks
	 */
	long getAverageExecutionTime(); 
	
	/**
	 * Get the total execution time of the executed tasks.
	 *  
	 * @return the total execution time of the executed tasks
	 */
	long getExecutionTime(); 
	 
	/**
	 * Get number of active thread
	 * 
	 * @return number of actively executing threads
	 */
	int getActiveCount();
	
	/**
	 * Get pool size
	 *  
	 * @return the current number of threads in the pool
	 */
	int getPoolSize();
	
	/**
	 * Get largest pool size
	 *  
	 * @return the largest number of threads that have ever simultaneously been in the pool
	 */
	int getLargestPoolSize();
	
	/**
	 * Get maximum pool size
	 *  
	 * @return the maximum allowed number of threads in the pool
	 */
	int getMaximumPoolSize();
	
	/**
	 * Get pool name
	 *  
	 * @return the pool name
	 */
	String getPoolName();
	
}
