/*
 * Holds the identity shared by deployable applications and ties their deploy and undeploy steps to
 * an application trace. Subclasses call setName and setVersion, and optionally
 * setApplicationManifest, after construction. deploy registers a trace under the name and version,
 * deployed logs DEPLOYED with them, and undeploy drops the trace by the same name. For this reason
 * name and version must be set before deploy and left unchanged until undeploy.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.common.math.Version;
import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.DeployerLogEvent;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.parse.DeployerBundleManifest;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.net.URI;
import java.util.Collections;

/**
 * What every deployable application has: its name, version, source and options; its deploy steps set up and drop
 * the application's own trace.
 */
public abstract class AbstractInformedApplicationDeployable implements InformedDeployable {

    private static final LogService LOGGER = LogServiceFactory.getLogService();

    private final URI sourceUri;

    private final Type type;

    private final ApplicationDeployer.DeploymentOptions deploymentOptions;

    private final TracingService tracingService;

    /**
     * Set only through setApplicationManifest; it stays null for a subclass that never calls it.
     */
    private DeployerBundleManifest applicationManifest;

    /**
     * Name and version are not final because subclasses learn them only after calling this
     * constructor, for instance from the module they build.
     */
    private String name;

    private Version version;

    protected AbstractInformedApplicationDeployable(URI sourceUri, Type type, ApplicationDeployer.DeploymentOptions deploymentOptions,
        OsgiFramework osgi, TracingService tracingService) {
        this.sourceUri = sourceUri;
        this.type = type;
        this.deploymentOptions = deploymentOptions;
        this.tracingService = tracingService;
    }

    protected void setApplicationManifest(DeployerBundleManifest applicationManifest) {
        this.applicationManifest = applicationManifest;
    }

    protected DeployerBundleManifest getApplicationManifest() {
        return this.applicationManifest;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setVersion(Version version) {
        this.version = version;
    }

    public String getName() {
        return this.name;
    }

    public Version getVersion() {
        return this.version;
    }

    public Type getType() {
        return this.type;
    }

    public URI getSourceUri() {
        return this.sourceUri;
    }

    protected ApplicationDeployer.DeploymentOptions getDeploymentOptions() {
        return this.deploymentOptions;
    }

    /**
     * Sets up the application's own trace, under its name and version.
     */
    public void deploy() throws DeploymentException, UnableToSatisfyDependenciesException {
        // The trace starts with no per-logger levels, given as an empty map.
        this.tracingService.applicationDeployed(getTraceName(), Collections.<String, Level> emptyMap());
    }

    /** Logs that the application is deployed. */
    protected void deployed() {
        LOGGER.log(DeployerLogEvent.DEPLOYED, this.name, this.version);
    }

    public void undeploy() throws DeploymentException {
        this.tracingService.applicationUndeployed(getTraceName());
    }

    private String getTraceName() {
        // The trace name is the name, a hyphen, then the version's string form, so deploy and
        // undeploy address the same trace only while both values are unchanged.
        return this.name + "-" + this.version;
    }
}
