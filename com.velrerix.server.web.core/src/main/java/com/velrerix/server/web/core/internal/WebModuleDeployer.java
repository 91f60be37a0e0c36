/*
 * Chooses and builds the web personality for modules that declare it in their manifest. canDeploy
 * reads the Module-Type main attribute of the module's bundle manifest. createPersonality makes a
 * new WebModulePersonality for each module, passing it the deployment context. It also passes the
 * manifest factory, servlet container, names registry and bundle starter shared across modules.
 * Unlike the war deployer, it is given no OSGi framework.
 */
package com.velrerix.server.web.core.internal;

import com.velrerix.server.deployer.core.DeploymentContext;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.deployer.core.ZeroModulePersonality;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;
import com.velrerix.server.servlet.core.ServletContainer;
import com.velrerix.server.web.core.WebModulePersonality;

/**
 * Deploys modules whose <code>Module-Type</code> is <code>Web</code> with the {@link WebModulePersonality}.
 */
final class WebModuleDeployer implements ModuleDeployer {

    private final BundleManifestFactory bundleManifestFactory;

    private final ServletContainer servletContainer;

    private final DeployedWebApplicationNamesRegistry namesRegistry;

    private final BundleStarter bundleStarter;

    WebModuleDeployer(BundleManifestFactory bundleManifestFactory, ServletContainer servletContainer,
        DeployedWebApplicationNamesRegistry namesRegistry, BundleStarter bundleStarter) {
        this.bundleManifestFactory = bundleManifestFactory;
        this.servletContainer = servletContainer;
        this.namesRegistry = namesRegistry;
        this.bundleStarter = bundleStarter;
        // Logged once per deployer instance, when it is built, with the personality as the insert.
        LogServiceFactory.getLogService().log(WebLogEvent.PERSONALITY_AVAILABLE, WebModulePersonality.PERSONALITY);
    }

    public boolean canDeploy(DeploymentContext deploymentContext, Module module) {
        // The header must equal the personality name exactly, case included. A manifest without
        // Module-Type yields null, and equals returns false for it.
        return WebModulePersonality.PERSONALITY.equals(
            module.getModuleData().getBundleManifest().toManifest().getMainAttributes().getValue("Module-Type"));
    }

    public String getPersonality() {
        return WebModulePersonality.PERSONALITY;
    }

    public ZeroModulePersonality createPersonality(DeploymentContext deploymentContext, Module module) {
        return new WebModulePersonality(this.bundleManifestFactory, this.servletContainer, module, this.namesRegistry,
            deploymentContext, this.bundleStarter);
    }
}
