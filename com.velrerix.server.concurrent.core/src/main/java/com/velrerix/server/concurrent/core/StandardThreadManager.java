package com.velrerix.server.concurrent.core;

/**
 * Makes daemon threads in one thread group; the threads it manages are those of that group.
 */
final class StandardThreadManager implements ThreadManager {

	private final ThreadGroup threadGroup = new ThreadGroup("server-threads");

	public Thread newThread(Runnable runnable, String name) {
		Thread thread = new Thread(this.threadGroup, runnable, name);
		// Daemon threads do not keep the JVM running once every non-daemon thread has ended.
		thread.setDaemon(true);
		return thread;
	}

	public boolean isEngineManagedThread(Thread thread) {
		// A thread that has ended has no group.
		return thread != null && thread.getThreadGroup() == this.threadGroup;
	}
}
