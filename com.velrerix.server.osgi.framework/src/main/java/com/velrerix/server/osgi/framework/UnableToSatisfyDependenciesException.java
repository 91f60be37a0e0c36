package com.velrerix.server.osgi.framework;

/**
 * Thrown when the repository holds nothing that satisfies a bundle's constraint.
 */
public class UnableToSatisfyDependenciesException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnableToSatisfyDependenciesException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public UnableToSatisfyDependenciesException(String message, Throwable cause) {
        super(message, cause);
    }
}
