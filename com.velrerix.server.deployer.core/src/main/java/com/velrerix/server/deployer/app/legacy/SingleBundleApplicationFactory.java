/*
 * Builds a new SingleBundleApplication for each deployment request. The framework, module deployer
 * set, module factory, deployment context factory and tracing service are fixed once at
 * construction and shared by every application it creates. Only the locations and deployment
 * options differ from one call to the next.
 */
package com.velrerix.server.deployer.app.legacy;

import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.DeployableFactory;
import com.velrerix.server.deployer.core.DeploymentContextFactory;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.ModuleDeployerSet;
import com.velrerix.server.deployer.core.ModuleFactory;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.net.URI;

/**
 * Factory for {@link SingleBundleApplication}'s.
 * 
 */
class SingleBundleApplicationFactory implements DeployableFactory {

    private final OsgiFramework osgi;

    private final ModuleDeployerSet moduleDeployerSet;

    private final ModuleFactory moduleFactory;

    private final DeploymentContextFactory deploymentContextFactory;
    
    private final TracingService tracingService;

    /**
     * Package-private, so instances come from inside this package. The collaborators are stored as
     * given, with no null checks, and are reused unchanged by every later create call.
     */
    SingleBundleApplicationFactory(OsgiFramework osgi, ModuleDeployerSet moduleDeployerSet,
        ModuleFactory moduleFactory, DeploymentContextFactory deploymentContextFactory, TracingService tracingService) {
        this.osgi = osgi;
        this.moduleDeployerSet = moduleDeployerSet;
        this.moduleFactory = moduleFactory;
        this.deploymentContextFactory = deploymentContextFactory;
        this.tracingService = tracingService;
    }

    /**
     * Returns a fresh application on every call, so repeated calls with the same location give
     * separate objects. The per-call arguments are passed through untouched beside the shared
     * collaborators, and any validation or failure comes from the application's own constructor.
     */
    public InformedDeployable create(URI location, URI sourceLocation, ApplicationDeployer.DeploymentOptions deploymentOptions) throws DeploymentException {
        return new SingleBundleApplication(this.osgi, location, sourceLocation, deploymentOptions, this.moduleDeployerSet, this.moduleFactory, this.deploymentContextFactory, this.tracingService);
    }

}
