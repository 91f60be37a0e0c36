package com.velrerix.server.concurrent.core;

/**
 * Makes the threads of the server, and tells them apart from all others.
 */
public interface ThreadManager {

	/**
	 * Create a new, not yet started, thread that runs the given runnable.
	 * 
	 * @param runnable what the thread runs
	 * @param name the thread's name
	 * @return the new thread
	 */
	Thread newThread(Runnable runnable, String name);

	/**
	 * @param thread a thread, or <code>null</code>
	 * @return whether this manager made the thread
	 */
	boolean isEngineManagedThread(Thread thread);
}
