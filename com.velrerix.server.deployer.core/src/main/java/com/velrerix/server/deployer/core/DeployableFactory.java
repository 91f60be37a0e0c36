package com.velrerix.server.deployer.core;

import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;

import java.net.URI;

/**
 * Creates a deployable from the location of its (exploded) artefact and the location it was deployed from.
 */
public interface DeployableFactory {

    /**
     * location is what the modules are made from; sourceLocation becomes the deployable's source
     * URI.
     */
    InformedDeployable create(URI location, URI sourceLocation, ApplicationDeployer.DeploymentOptions deploymentOptions)
        throws DeploymentException, UnableToSatisfyDependenciesException;
}
