package com.velrerix.server.deployer.core;

/**
 * The module deployers, of which one is chosen for each module.
 */
public interface ModuleDeployerSet {

    ModuleDeployer determinePersonality(DeploymentContext deploymentContext, Module module);
}
