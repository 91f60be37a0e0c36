package com.velrerix.server.deployer.core;

/**
 * What a {@link ModuleDeployer} keeps for one deployment, told when the deployment has completed.
 */
public interface ModuleDeployerContext {

    void completed();
}
