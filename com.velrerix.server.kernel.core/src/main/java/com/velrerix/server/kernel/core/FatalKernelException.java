package com.velrerix.server.kernel.core;

import com.velrerix.server.serviceability.ffdc.FatalServerException;

/**
 * A fatal exception associated with kernel startup.
 * 
 */
public class FatalKernelException extends FatalServerException {

    /**
     * Java serialization checks this value when reading, so keep it fixed; changing it makes
     * instances written earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 5023385710047479850L;

    /**
     * Create a <code>FatalKernelException</code> with the specified message.
     * 
     * @param message
     *            the exception message
     */
    public FatalKernelException(String message) {
        super(message);
    }

    /**
     * Create a <code>FatalKernelException</code> with the specified message and
     * nested exception.
     * 
     * @param message
     *            the exception message
     * @param nestedException
     *            the nested exception
     */
    public FatalKernelException(String message, Throwable nestedException) {
        super(message, nestedException);
    }

}
