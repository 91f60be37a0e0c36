package com.velrerix.server.deployer.core;

/**
 * The deployer's configuration.
 */
public interface DeployerConfiguration {

    /**
     * The longest a deployment waits for a module's application context.
     */
    int getDeploymentTimeoutSeconds();
}
