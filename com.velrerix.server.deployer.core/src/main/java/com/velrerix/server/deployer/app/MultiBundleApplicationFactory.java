/*
 * Builds MultiBundleApplication deployables: the constructor captures the OSGi framework and the
 * deployment collaborators once, and each create call passes them to a new MultiBundleApplication.
 * The per-deployment location, source location and options come from the caller.
 */
package com.velrerix.server.deployer.app;

import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.ContextModuleFactory;
import com.velrerix.server.deployer.core.DeployableFactory;
import com.velrerix.server.deployer.core.DeploymentContextFactory;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.ModuleDeployerSet;
import com.velrerix.server.deployer.core.ModuleFactory;
import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.net.URI;

/** Simple factory for the <code>MultiBundleApplication</code> */
class MultiBundleApplicationFactory implements DeployableFactory {
    /**
     * These nine collaborators never change after construction. Every application this factory
     * creates receives the same instances, so all of them share one framework, installer, tracing
     * service and so on.
     */
    private final OsgiFramework osgi;
    private final ModuleDeployerSet moduleDeployerSet;
    private final ModuleFactory moduleFactory;
    private final ContextModuleFactory contextFactory;
    private final BundleInstaller bundleInstaller;
    private final DeployableFactory libraryFactory;
    private final DeploymentContextFactory deploymentContextFactory;
    private final BundleManifestFactory bundleManifestFactory;
    private final TracingService tracingService;

    MultiBundleApplicationFactory(OsgiFramework osgi, ModuleDeployerSet moduleDeployerSet, ModuleFactory moduleFactory,
        ContextModuleFactory contextFactory, BundleInstaller bundleInstaller, DeployableFactory libraryFactory,
        DeploymentContextFactory deploymentContextFactory, BundleManifestFactory bundleManifestFactory, TracingService tracingService) {
        this.osgi = osgi;
        this.moduleDeployerSet = moduleDeployerSet;
        this.moduleFactory = moduleFactory;
        this.contextFactory = contextFactory;
        this.bundleInstaller = bundleInstaller;
        this.libraryFactory = libraryFactory;
        this.deploymentContextFactory = deploymentContextFactory;
        this.bundleManifestFactory = bundleManifestFactory;
        this.tracingService = tracingService;
    }

    /** {@inheritDoc} */
    public InformedDeployable create(URI location, URI sourceLocation, ApplicationDeployer.DeploymentOptions deploymentOptions) throws DeploymentException,
        UnableToSatisfyDependenciesException {
        // A new application is built on every call, even for a location seen before. The argument
        // order must match the MultiBundleApplication constructor, which takes the framework first
        // and the three per-call values next. Nothing is caught here, so exceptions from that
        // constructor reach the caller unchanged.
        return new MultiBundleApplication(this.osgi, location, sourceLocation, deploymentOptions, this.moduleDeployerSet,
            this.moduleFactory, this.contextFactory, this.bundleInstaller, this.libraryFactory, this.deploymentContextFactory,
            this.bundleManifestFactory, this.tracingService);
    }
}
