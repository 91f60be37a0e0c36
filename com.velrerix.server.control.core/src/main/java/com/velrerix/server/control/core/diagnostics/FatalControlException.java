package com.velrerix.server.control.core.diagnostics;

import com.velrerix.server.serviceability.ffdc.FatalServerException;

/**
 * {@link FatalControlException} represents an error from which the control component can not recover.
 */
public class FatalControlException extends FatalServerException {

    /** The value <code>serialVersionUID</code> */
    private static final long serialVersionUID = 3293774066454528594L;

    /**
     * Construct a new exception with the supplied <code>message</code>.
     * 
     * @param message The exception message.
     */
    public FatalControlException(String message) {
        // The message goes unchanged to FatalServerException; this class adds no state of its own.
        super(message);
    }

    /**
     * Construct a new exception with the supplied <code>message</code> and <code>cause</code>.
     * 
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public FatalControlException(String message, Throwable cause) {
        // The cause is passed along with the message, so the underlying failure stays attached.
        super(message, cause);
    }
}
