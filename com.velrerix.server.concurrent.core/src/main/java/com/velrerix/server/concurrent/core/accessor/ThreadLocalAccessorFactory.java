package com.velrerix.server.concurrent.core.accessor;

/**
 * Makes the {@link ThreadLocalAccessor} for this JVM.
 */
public final class ThreadLocalAccessorFactory {

	private ThreadLocalAccessorFactory() {
	}

	/**
	 * Each call returns a new accessor.
	 */
	public static ThreadLocalAccessor newThreadLocalAccessor() {
		return new SunThreadLocalAccessor();
	}
}
