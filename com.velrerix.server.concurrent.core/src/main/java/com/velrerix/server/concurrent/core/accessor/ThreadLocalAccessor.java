package com.velrerix.server.concurrent.core.accessor;

/**
 * Reads and writes the thread locals of any thread, not only the current one.
 */
public interface ThreadLocalAccessor {

	ThreadLocalData[] threadLocals(Thread thread);

	<T> void setThreadLocalValue(ThreadLocal<T> threadLocal, T value, Thread thread);

	/**
	 * Acts on the given thread, not the caller's.
	 */
	void removeThreadLocal(ThreadLocal<?> threadLocal, Thread thread);
}
