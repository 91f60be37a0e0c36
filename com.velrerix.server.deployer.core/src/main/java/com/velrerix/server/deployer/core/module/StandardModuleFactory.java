/*
 * Builds StandardModule instances for deployables, handing every one the same collaborators
 * captured once at construction. The constructor derives a dedicated work area named by
 * WORK_AREA_NAME from the supplied deploy area, and create forwards that area along with the
 * caller's bundle location. Modules from one factory therefore share the same work area, registry
 * and listener, and the factory's fields never change after construction.
 */
package com.velrerix.server.deployer.core.module;

import com.velrerix.server.deployer.core.DeployerConfiguration;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleFactory;
import com.velrerix.server.deployer.core.event.DeploymentListener;
import com.velrerix.server.deployer.core.internal.DeployArea;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.net.URI;

import org.osgi.service.packageadmin.PackageAdmin;

class StandardModuleFactory implements ModuleFactory {

    /**
     * Name of the child work area carved out of the supplied deploy area in the constructor.
     */
    private static final String WORK_AREA_NAME = "Module";

    private final DeployArea deployArea;

    private final BundleInstaller bundleInstaller;

    private final BundleManifestFactory bundleManifestFactory;

    private final OsgiFramework osgi;

    /**
     * The same registry instance is handed to every module this factory creates, so all of them
     * share one bundle-to-module map.
     */
    private final StandardModuleRegistry standardModuleRegistry;

    private final PackageAdmin packageAdmin;

    private final TracingService tracingService;

    private final DeployerConfiguration deployerConfiguration;

    private final BundleStarter bundleStarter;

    private final DeploymentListener applicationDeploymentEventNotifier;

    StandardModuleFactory(DeployArea deployArea, BundleInstaller bundleInstaller,
        BundleManifestFactory bundleManifestFactory, OsgiFramework osgi, StandardModuleRegistry standardModuleRegistry,
        PackageAdmin packageAdmin, TracingService tracingService, DeployerConfiguration deployerConfiguration,
        BundleStarter bundleStarter, DeploymentListener applicationDeploymentEventNotifier) {
        // Only the child work area returned here is kept; modules never receive the deploy area
        // originally passed in.
        this.deployArea = deployArea.createWorkArea(WORK_AREA_NAME, true);
        this.bundleInstaller = bundleInstaller;
        this.bundleManifestFactory = bundleManifestFactory;
        this.osgi = osgi;
        this.standardModuleRegistry = standardModuleRegistry;
        this.packageAdmin = packageAdmin;
        this.tracingService = tracingService;
        this.deployerConfiguration = deployerConfiguration;
        this.bundleStarter = bundleStarter;
        this.applicationDeploymentEventNotifier = applicationDeploymentEventNotifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Module create(InformedDeployable informedDeployable, URI bundleLocation) throws DeploymentException {
        // A fresh module is built on every call with no caching, so two calls for the same
        // deployable yield two distinct modules; any DeploymentException from the module
        // constructor propagates unchanged.
        return new StandardModule(informedDeployable, this.deployArea, bundleLocation, this.bundleInstaller,
            this.bundleManifestFactory, this.osgi, this.standardModuleRegistry, this.packageAdmin, this.tracingService,
            this.deployerConfiguration, this.bundleStarter, this.applicationDeploymentEventNotifier);
    }
}
