/*
 * Chooses and builds the war personality for a deployed module. canDeploy accepts a module only by
 * the extension of its file name. createPersonality makes a new WarModulePersonality for each
 * module, passing it the deployment context. It also passes the OSGi framework, manifest factory,
 * servlet container, names registry and bundle starter that this deployer shares across modules.
 * Construction logs that the personality is available.
 */
package com.velrerix.server.web.core.internal;

import com.velrerix.server.deployer.core.DeploymentContext;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.deployer.core.ZeroModulePersonality;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;
import com.velrerix.server.servlet.core.ServletContainer;
import com.velrerix.server.web.core.WarModulePersonality;

/**
 * Deploys <code>.war</code> modules with the {@link WarModulePersonality}.
 */
final class WarModuleDeployer implements ModuleDeployer {

    private static final String WAR_EXTENSION = ".war";

    private final OsgiFramework osgi;

    private final BundleManifestFactory bundleManifestFactory;

    private final ServletContainer servletContainer;

    private final DeployedWebApplicationNamesRegistry namesRegistry;

    private final BundleStarter bundleStarter;

    WarModuleDeployer(OsgiFramework osgi, BundleManifestFactory bundleManifestFactory, ServletContainer servletContainer,
        DeployedWebApplicationNamesRegistry namesRegistry, BundleStarter bundleStarter) {
        this.osgi = osgi;
        this.bundleManifestFactory = bundleManifestFactory;
        this.servletContainer = servletContainer;
        this.namesRegistry = namesRegistry;
        this.bundleStarter = bundleStarter;
        // Logged once per deployer instance, when it is built, with the personality as the insert.
        LogServiceFactory.getLogService().log(WebLogEvent.PERSONALITY_AVAILABLE, WarModulePersonality.PERSONALITY);
    }

    public boolean canDeploy(DeploymentContext deploymentContext, Module module) {
        // The check is case-sensitive: app.war is accepted, but APP.WAR and app.war.bak are not.
        return module.getModuleData().getFilename().endsWith(WAR_EXTENSION);
    }

    public String getPersonality() {
        return WarModulePersonality.PERSONALITY;
    }

    public ZeroModulePersonality createPersonality(DeploymentContext deploymentContext, Module module) {
        return new WarModulePersonality(this.osgi, this.bundleManifestFactory, this.servletContainer, module, this.namesRegistry,
            deploymentContext, this.bundleStarter);
    }
}
