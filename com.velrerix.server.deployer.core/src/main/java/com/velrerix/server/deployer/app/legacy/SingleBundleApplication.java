/*
 * Deploys a single bundle as an application of its own, named by the bundle's symbolic name and
 * version, without scoping it. The constructor builds the module, names the application, creates
 * one deployment context and gives the module the personality of the deployer chosen for it.
 * deploy then takes the module through transform, install, constraint resolution, deploy and
 * check. Every later operation is delegated to that one module after checkModule confirms the
 * symbolic name asked for.
 */
package com.velrerix.server.deployer.app.legacy;

import com.velrerix.server.common.math.Version;
import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.CompletableDeploymentContext;
import com.velrerix.server.deployer.core.DeployerLogEvent;
import com.velrerix.server.deployer.core.DeploymentContextFactory;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.deployer.core.ModuleDeployerSet;
import com.velrerix.server.deployer.core.ModuleFactory;
import com.velrerix.server.deployer.core.ModuleInfo;
import com.velrerix.server.deployer.core.internal.AbstractInformedApplicationDeployable;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.serviceability.ffdc.Assert;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * An application of one bundle, known by the bundle's symbolic name and version; its bundle is not scoped.
 */
final class SingleBundleApplication extends AbstractInformedApplicationDeployable {

    private static final LogService LOGGER = LogServiceFactory.getLogService();

    private final OsgiFramework osgi;

    private final Module module;

    private final ModuleDeployerSet moduleDeployerSet;

    private final DeploymentContextFactory deploymentContextFactory;

    private final CompletableDeploymentContext deploymentContext;

    SingleBundleApplication(OsgiFramework osgi, URI location, URI sourceLocation, ApplicationDeployer.DeploymentOptions deploymentOptions,
        ModuleDeployerSet moduleDeployerSet, ModuleFactory moduleFactory, DeploymentContextFactory deploymentContextFactory,
        TracingService tracingService) throws DeploymentException {
        super(sourceLocation, Type.BUNDLE, deploymentOptions, osgi, tracingService);
        this.osgi = osgi;
        this.moduleDeployerSet = moduleDeployerSet;
        this.deploymentContextFactory = deploymentContextFactory;
        this.module = moduleFactory.create(this, location);
        // A module without a symbolic name is undeployed before the exception reaches the caller,
        // so the module the factory made is taken down again.
        if (this.module.getUnscopedSymbolicName() == null) {
            this.module.undeploy();
            throw new DeploymentException("'" + location + "' is not a bundle: it has no Bundle-SymbolicName");
        }
        setName(this.module.getUnscopedSymbolicName());
        // The deployer's versions have no qualifier.
        org.osgi.framework.Version version = org.osgi.framework.Version.parseVersion(this.module.getModuleData().getBundleManifest().getBundleVersion());
        // For 1.2.3.RELEASE only major, minor and micro are kept, giving 1.2.3; a missing version
        // header parses to 0.0.0.
        setVersion(new Version(version.getMajor() + "." + version.getMinor() + "." + version.getMicro()));
        // Name and version are set first, since the context is created from this deployable.
        this.deploymentContext = deploymentContextFactory.create(this);
        ModuleDeployer moduleDeployer = moduleDeployerSet.determinePersonality(this.deploymentContext, this.module);
        this.module.setPersonality(moduleDeployer.createPersonality(this.deploymentContext, this.module));
    }

    @Override
    public void deploy() throws DeploymentException, UnableToSatisfyDependenciesException {
        // The bundle is installed before its constraints are resolved, and the trace is set up
        // before the module deploys. The DEPLOYED log and the context's completion come only after
        // checkDeployed has returned.
        try {
            this.module.transform();
            this.module.install();
            this.osgi.getBundleInstaller().satisfyConstraints(new Bundle[] { this.module.getBundle() });
            super.deploy();
            this.module.deploy();
            this.module.checkDeployed();
            super.deployed();
            this.deploymentContext.completed();
        } catch (RuntimeException e) {
            undeploy();
            throw e;
        } catch (DeploymentException e) {
            undeploy();
            throw e;
        } catch (UnableToSatisfyDependenciesException e) {
            undeploy();
            throw e;
        }
    }

    public void start() throws DeploymentException {
        this.module.start();
    }

    public void stop() throws DeploymentException {
        this.module.stop();
    }

    @Override
    public void undeploy() throws DeploymentException {
        // The module is undeployed before the application's trace is dropped, the reverse of the
        // order in deploy.
        this.module.undeploy();
        super.undeploy();
    }

    public Set<ModuleInfo> getModuleInfo() {
        // The one module is the whole of the application's module information.
        return Collections.<ModuleInfo> singleton(this.module);
    }

    /**
     * As {@link com.velrerix.server.deployer.app.MultiBundleApplication}, with this application's deployer set and a new
     * context.
     */
    public boolean refresh(String symbolicName, ModuleDeployerSet moduleDeployerSet, CompletableDeploymentContext deploymentContext)
        throws DeploymentException {
        // Callers must pass null for both arguments; the application uses the deployer set it was
        // built with and a fresh context from its factory.
        Assert.isNull(moduleDeployerSet, "non-null moduleDeployerSet");
        Assert.isNull(deploymentContext, "non-null deploymentContext");
        checkModule(symbolicName);
        return this.module.refresh(symbolicName, this.moduleDeployerSet, this.deploymentContextFactory.create(this));
    }

    public void updateResource(String symbolicName, URI resourceLocation, String targetPath) throws DeploymentException {
        checkModule(symbolicName);
        this.module.updateResource(symbolicName, resourceLocation, targetPath);
    }

    public void deleteResource(String symbolicName, String targetPath) throws DeploymentException {
        checkModule(symbolicName);
        this.module.deleteResource(symbolicName, targetPath);
    }

    private void checkModule(String symbolicName) throws DeploymentException {
        // The match is against the unscoped symbolic name; any other name is logged as
        // MODULE_NOT_FOUND and refused.
        if (!this.module.getUnscopedSymbolicName().equals(symbolicName)) {
            LOGGER.log(DeployerLogEvent.MODULE_NOT_FOUND, symbolicName, this);
            throw new DeploymentException("No module with bundle symbolic name '" + symbolicName + "' was found in application '" + this + "'");
        }
    }

    @Override
    public String toString() {
        // Gives the class's simple name, then the name, version and source location, as in
        // SingleBundleApplication - a.b, 1.2.3, followed by the source URI.
        return String.format("%s - %s, %s, %s", getClass().getSimpleName(), getName(), getVersion(), getSourceUri());
    }
}
