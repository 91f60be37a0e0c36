package com.velrerix.server.ffdc.core.internal;

import com.velrerix.server.serviceability.ffdc.FatalServerException;

/**
 * Signals that the dump directory cannot be set up, surfaced as a fatal server error.
 */
class FatalDumpException extends FatalServerException
{
	private static final long serialVersionUID = 7600871086450316679L;

	/**
	 * @param message the detail message
	 * @param cause the underlying cause
	 */
	FatalDumpException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param message the detail message
	 */
	FatalDumpException(String message)
	{
		super(message);
	}
}
