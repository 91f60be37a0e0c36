package com.velrerix.server.deployer.core;

/**
 * Deploys modules of one personality (plain bundles, web modules, ...).
 */
public interface ModuleDeployer {

    /**
     * Whether this deployer is the one to take the module, judged from the module's manifest or
     * file name.
     */
    boolean canDeploy(DeploymentContext deploymentContext, Module module);

    String getPersonality();

    ZeroModulePersonality createPersonality(DeploymentContext deploymentContext, Module module);
}
