/*
 * Exposes the application deployer as a management control. The constructor exports this object
 * through the ControlExporter and retract withdraws it, so retract must run before the control is
 * dropped. Location strings become URIs through toURI, deploy returns the identity as
 * CompositeData with two string items, and every other operation passes the name and version
 * straight through.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.control.core.ControlExporter;
import com.velrerix.server.control.core.ControlHandle;
import com.velrerix.server.deployer.controls.Deployer;
import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.DeploymentIdentity;

import java.io.File;
import java.net.URI;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * The {@link Deployer} control over the {@link ApplicationDeployer}. Locations are URIs, or file paths; an artifact
 * type names a module of the application by its symbolic name.
 */
public final class StandardDeployer implements Deployer {

    /**
     * These serve as item names, item descriptions and the names of the values in
     * CompositeDataSupport, so their order must match the value array.
     */
    private static final String[] IDENTITY_ITEMS = { "symbolicName", "version" };

    private final ApplicationDeployer applicationDeployer;

    private final ControlHandle controlHandle;

    StandardDeployer(ApplicationDeployer applicationDeployer, ControlExporter controlExporter) {
        this.applicationDeployer = applicationDeployer;
        this.controlHandle = controlExporter.exportControl(this, Deployer.class, null);
    }

    public CompositeData deploy(String location) throws DeploymentException {
        // The one-argument form deploys without monitoring.
        return deploy(location, false);
    }

    public CompositeData deploy(String location, boolean monitor) throws DeploymentException {
        DeploymentIdentity identity = this.applicationDeployer.deploy(toURI(location), new ApplicationDeployer.DeploymentOptions(monitor));
        try {
            // The type is built on every call. An OpenDataException can only come from a malformed
            // type or mismatched values here, so it is rethrown as an IllegalStateException rather
            // than a DeploymentException.
            CompositeType type = new CompositeType("DeploymentIdentity", "The symbolic name and version of a deployed application",
                IDENTITY_ITEMS, IDENTITY_ITEMS, new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING });
            return new CompositeDataSupport(type, IDENTITY_ITEMS, new Object[] { identity.getSymbolicName(), identity.getVersion() });
        } catch (OpenDataException e) {
            throw new IllegalStateException(e);
        }
    }

    public void undeploy(String artifactName, String version) throws DeploymentException {
        this.applicationDeployer.undeploy(artifactName, version);
    }

    public void refresh(String artifactName, String version) throws DeploymentException {
        this.applicationDeployer.refresh(artifactName, version);
    }

    /** Puts the file at <code>location</code> at the module's root, under its own name. */
    public void updateResource(String artifactName, String version, String artifactType, String location) throws DeploymentException {
        // For example, "/tmp/app.xml" is placed at "app.xml" at the module's root.
        updateResource(artifactName, version, artifactType, location, new File(toURI(location)).getName());
    }

    public void updateResource(String artifactName, String version, String artifactType, String file, String relativePath)
        throws DeploymentException {
        // Both the resource location and the path go through unchanged, except that the location
        // is turned into a URI.
        this.applicationDeployer.updateResource(artifactName, version, artifactType, toURI(file), relativePath);
    }

    /** Deletes from the application's module of its own name, that is, from a single bundle application's bundle. */
    public void deleteResource(String artifactName, String version, String location) throws DeploymentException {
        deleteResource(artifactName, version, artifactName, location);
    }

    public void deleteResource(String artifactName, String version, String artifactType, String location) throws DeploymentException {
        this.applicationDeployer.deleteResource(artifactName, version, artifactType, location);
    }

    void retract() {
        this.controlHandle.retractControl();
    }

    private static URI toURI(String location) {
        URI uri = URI.create(location);
        // A string without a scheme, such as "apps/a.jar", is treated as a path relative to the
        // working directory, while "file:/srv/a.jar" is kept as it is.
        return uri.getScheme() == null ? new File(location).getAbsoluteFile().toURI() : uri;
    }
}
