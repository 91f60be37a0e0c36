/*
 * Exception for file system work that fails, such as when PathReference's create methods cannot
 * make a directory or file.
 */
package com.velrerix.server.io.core;

import com.velrerix.server.serviceability.ffdc.FatalServerException;

/**
 * A file system operation failed.
 */
public class FatalIOException extends FatalServerException {

	private static final long serialVersionUID = 1L;

	public FatalIOException(String message) {
		super(message);
	}

	public FatalIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
