package com.velrerix.server.deployer.core;

import java.net.URI;

/**
 * Deploys applications (bundles and multi-bundle applications) from their locations, and acts on what it deployed,
 * which it knows by symbolic name and version.
 */
public interface ApplicationDeployer {

    /**
     * How an application is deployed.
     */
    final class DeploymentOptions {

        /**
         * Fixed at construction, so one options object can be shared between deployments.
         */
        private final boolean recoverable;

        /**
         * @param recoverable whether the application's source should be watched for changes
         */
        public DeploymentOptions(boolean recoverable) {
            this.recoverable = recoverable;
        }

        public boolean isRecoverable() {
            return this.recoverable;
        }
    }

    /**
     * The returned identity's name and version are what undeploy, refresh and the resource methods
     * take to find the application.
     */
    DeploymentIdentity deploy(URI location, DeploymentOptions deploymentOptions) throws DeploymentException;

    /**
     * Undeploys the application deployed from <code>location</code>, if any.
     */
    void undeploy(URI location) throws DeploymentException;

    void undeploy(String applicationSymbolicName, String version) throws DeploymentException;

    /**
     * Refreshes every module of the application whose content at the application's source differs from what is
     * deployed.
     */
    void refresh(String applicationSymbolicName, String version) throws DeploymentException;

    /**
     * The application is found by symbolic name and version, then the module within it by bundle
     * symbolic name.
     */
    void updateResource(String applicationSymbolicName, String version, String moduleSymbolicName, URI resourceLocation,
        String targetPath) throws DeploymentException;

    void deleteResource(String applicationSymbolicName, String version, String moduleSymbolicName, String targetPath)
        throws DeploymentException;
}
