/*
 * A checked exception with a message and optional cause; unlike FatalServerException, callers must
 * declare or catch it.
 */
package com.velrerix.server.serviceability.ffdc;

/**
 * A checked exception of the server.
 */
public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
