package com.velrerix.server.deployer.core;

import com.velrerix.server.common.math.Version;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;

import java.net.URI;

/**
 * A deployable application that knows its name, version and modules.
 */
public interface InformedDeployable extends DeployableInfo {

    String getName();

    Version getVersion();

    /**
     * The location the application was deployed from.
     */
    URI getSourceUri();

    /**
     * Installs the application's modules and waits for them to be deployed.
     */
    void deploy() throws DeploymentException, UnableToSatisfyDependenciesException;

    void start() throws DeploymentException;

    void stop() throws DeploymentException;

    void undeploy() throws DeploymentException;

    /**
     * In SingleBundleApplication the passed deployer set and context are unused, and the result is
     * the module's refresh result.
     */
    boolean refresh(String symbolicName, ModuleDeployerSet moduleDeployerSet, CompletableDeploymentContext deploymentContext)
        throws DeploymentException;

    /**
     * symbolicName must name one of the application's modules; SingleBundleApplication throws
     * DeploymentException otherwise.
     */
    void updateResource(String symbolicName, URI resourceLocation, String targetPath) throws DeploymentException;

    void deleteResource(String symbolicName, String targetPath) throws DeploymentException;
}
