/*
 * A fatal server exception raised for failures in the concurrency code, with a message and,
 * optionally, its cause.
 */
package com.velrerix.server.concurrent.core.diagnostics;

import com.velrerix.server.serviceability.ffdc.FatalServerException;

/**
 * A fatal failure of the concurrency subsystem.
 */
public class FatalConcurrentException extends FatalServerException {

	/**
	 * Fixed value so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public FatalConcurrentException(String message) {
		super(message);
	}

	public FatalConcurrentException(String message, Throwable cause) {
		super(message, cause);
	}
}
