package com.velrerix.server.concurrent.core.accessor;

/**
 * One thread local of a thread and its value there.
 */
public interface ThreadLocalData {

	/**
	 * @return the thread local, or <code>null</code> once it has been collected
	 */
	ThreadLocal<?> getThreadLocal();

	Object get();

	/**
	 * Writes the value in the thread this data was read from.
	 */
	void set(Object value);
}
