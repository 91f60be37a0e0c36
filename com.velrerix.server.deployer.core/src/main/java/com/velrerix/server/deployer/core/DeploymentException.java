/*
 * Checked failure of a deployment step, carrying a message and, optionally, the cause it wraps.
 */
package com.velrerix.server.deployer.core;

/**
 * A deployment could not be done.
 */
public class DeploymentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
