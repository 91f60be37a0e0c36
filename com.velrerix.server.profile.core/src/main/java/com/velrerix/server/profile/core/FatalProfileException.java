package com.velrerix.server.profile.core;

import com.velrerix.server.serviceability.ffdc.FatalServerException;

/**
 * Signals that a serious profile error has occurred that cannot be recovered from.
 */
public final class FatalProfileException extends FatalServerException {

    private static final long serialVersionUID = 884545454188971997L;

    public FatalProfileException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as the kernel error from installing a required subsystem,
     * as the cause.
     */
    public FatalProfileException(String message, Throwable cause) {
        super(message, cause);
    }

}
