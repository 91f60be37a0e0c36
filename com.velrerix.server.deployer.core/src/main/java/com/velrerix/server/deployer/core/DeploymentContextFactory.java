package com.velrerix.server.deployer.core;

/**
 * Creates a new deployment context for a deployable.
 */
public interface DeploymentContextFactory {

    /**
     * Each call gives a new context; SingleBundleApplication takes one at construction and another
     * on each refresh.
     */
    CompletableDeploymentContext create(InformedDeployable informedDeployable);
}
