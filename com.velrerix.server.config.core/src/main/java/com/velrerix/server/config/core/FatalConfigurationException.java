/*
 * FatalServerException for configuration errors, built from a message and optionally a cause, and
 * thrown for instance when a config file does not parse or a requested value is absent.
 */
package com.velrerix.server.config.core;

import com.velrerix.server.serviceability.ffdc.FatalServerException;

/**
 * Signals a configuration error that cannot be recovered from.
 */
public class FatalConfigurationException extends FatalServerException {

    private static final long serialVersionUID = -2875232452853717637L;

    public FatalConfigurationException(String message) {
        super(message);
    }

    public FatalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
