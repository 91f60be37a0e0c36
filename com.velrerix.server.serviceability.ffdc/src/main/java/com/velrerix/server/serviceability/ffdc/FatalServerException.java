package com.velrerix.server.serviceability.ffdc;

/**
 * An unchecked exception thrown when the server cannot carry on.
 */
public class FatalServerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FatalServerException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the printed stack trace also shows the failure that led to this one.
     */
    public FatalServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
