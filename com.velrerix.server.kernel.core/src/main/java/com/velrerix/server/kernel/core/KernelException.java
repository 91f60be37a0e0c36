package com.velrerix.server.kernel.core;

import com.velrerix.server.serviceability.ffdc.ServerException;

/**
 * Represents a recoverable kernel exception.
 * 
 */
public class KernelException extends ServerException {

    /**
     * Serialization matches this value when reading, so keep it fixed; changing it makes
     * previously serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 13289732386414L;

    /**
     * Create a <code>KernelException</code> with the specified message.
     * 
     * @param message
     *            the exception message
     */
    public KernelException(String message) {
        super(message);
    }

    /**
     * Create a <code>KernelException</code> with the specified message and
     * nested exception.
     * 
     * @param message
     *            the exception message
     * @param nestedException
     *            the nested exception
     */
    public KernelException(String message, Throwable nestedException) {
        super(message, nestedException);
    }

}
