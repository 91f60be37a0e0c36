package com.velrerix.server.deployer.core;

/**
 * A {@link DeploymentContext} that is told when the deployment it describes has completed.
 */
public interface CompletableDeploymentContext extends DeploymentContext {

    ModuleDeployerContext getModuleDeployerContext(ModuleDeployer moduleDeployer);

    /**
     * Only contexts registered here are told by completed(); register before completion to be
     * included.
     */
    void registerModuleDeployerContext(ModuleDeployer moduleDeployer, ModuleDeployerContext moduleDeployerContext);

    /**
     * Tells every registered {@link ModuleDeployerContext} that the deployment has completed.
     */
    void completed();
}
