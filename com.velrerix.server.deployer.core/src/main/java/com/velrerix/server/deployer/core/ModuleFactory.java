package com.velrerix.server.deployer.core;

import java.net.URI;

/**
 * Creates the module of a deployable from the location of the module's artefact.
 */
public interface ModuleFactory {

    Module create(InformedDeployable informedDeployable, URI bundleLocation) throws DeploymentException;
}
