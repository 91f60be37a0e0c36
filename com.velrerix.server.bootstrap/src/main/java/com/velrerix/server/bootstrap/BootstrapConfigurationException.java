/*
 * Unchecked exception for bootstrap configuration failures, carrying a message and optionally the
 * underlying cause.
 */
package com.velrerix.server.bootstrap;

/**
 * Extends RuntimeException, so callers need not declare or catch it.
 */
public class BootstrapConfigurationException extends RuntimeException {

	private static final long serialVersionUID = -8913102358860136238L;

	public BootstrapConfigurationException(String s) {
		super(s);
	}

    public BootstrapConfigurationException(String s, Throwable cause) {
        super(s, cause);
    }

}
