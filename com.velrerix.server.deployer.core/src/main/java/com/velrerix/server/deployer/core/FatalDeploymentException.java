package com.velrerix.server.deployer.core;

import com.velrerix.server.serviceability.ffdc.FatalServerException;

/**
 * A deployment failed in a way its callers are not expected to handle.
 */
public class FatalDeploymentException extends FatalServerException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown where no checked exception is declared, such as the readers of
     * DeploymentArtefact.Entry.
     */
    public FatalDeploymentException(String message) {
        super(message);
    }

    public FatalDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
