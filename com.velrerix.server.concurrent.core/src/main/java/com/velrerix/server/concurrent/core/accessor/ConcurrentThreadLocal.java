package com.velrerix.server.concurrent.core.accessor;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A {@link ThreadLocal} whose value other threads read and write, through a {@link ThreadLocalAccessor}, under its
 * lock.
 */
public class ConcurrentThreadLocal<T> extends ThreadLocal<T> {

	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * The same lock object is returned on every call. It is shared by all who use this thread
	 * local.
	 */
	public ReadWriteLock lock() {
		return this.lock;
	}
}
