/*
 * Deploys applications and bundles and keeps track of them in three maps: identity to deployable,
 * original location to identity, and identity to the directory it runs from. deploy picks a
 * factory from the kind of source, builds the identity from the deployable's name and version,
 * refuses duplicates, deploys and starts, and records the maps only after all of that succeeds.
 * Undeploying by location goes through the location map to the identity. Every public method is
 * synchronized on the instance, so map updates and calls on deployables never interleave. refresh
 * unpacks a .par again into its existing directory before asking its modules to refresh.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.deployer.core.ApplicationDeployer;
import com.velrerix.server.deployer.core.DeployableFactory;
import com.velrerix.server.deployer.core.DeployerLogEvent;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.DeploymentIdentity;
import com.velrerix.server.deployer.core.FatalDeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.ModuleInfo;
import com.velrerix.server.io.core.JarUtils;
import com.velrerix.server.io.core.PathReference;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Manifest;

/**
 * {@link ApplicationDeployer} that deploys a location with the application factory when it is a <code>.par</code>
 * or a directory whose manifest has <code>Application-SymbolicName</code>, and with the bundle factory otherwise. A
 * <code>.par</code> is unpacked into the deploy area first.
 */
final class StandardApplicationDeployer implements ApplicationDeployer {

    private static final LogService LOGGER = LogServiceFactory.getLogService();

    /**
     * Static, so directories stay distinct across instances and repeated deployments: deploying
     * "app.par" twice gives "1-app.par" and then "2-app.par".
     */
    private static final AtomicInteger DIRECTORY_COUNTER = new AtomicInteger();

    private final DeployableFactory bundleFactory;

    private final DeployableFactory applicationFactory;

    private final DeployArea applicationArea;

    private final Map<DeploymentIdentity, InformedDeployable> deployed = new ConcurrentHashMap<DeploymentIdentity, InformedDeployable>();

    /**
     * Keyed on the location the caller passed in, before any unpacking, which is the URI that
     * undeploy(URI) receives.
     */
    private final Map<URI, DeploymentIdentity> deployedLocations = new ConcurrentHashMap<URI, DeploymentIdentity>();

    /** The directory each deployed application was unpacked to. */
    private final Map<DeploymentIdentity, URI> unpackedLocations = new ConcurrentHashMap<DeploymentIdentity, URI>();

    StandardApplicationDeployer(DeployableFactory bundleFactory, DeployableFactory applicationFactory, DeployArea deployArea) {
        this.bundleFactory = bundleFactory;
        this.applicationFactory = applicationFactory;
        // true empties the Application work area at construction, so directories unpacked in an
        // earlier run are removed.
        this.applicationArea = deployArea.createWorkArea("Application", true);
    }

    public synchronized DeploymentIdentity deploy(URI location, DeploymentOptions deploymentOptions) throws DeploymentException {
        LOGGER.log(DeployerLogEvent.DEPLOYING, location);
        try {
            File source = new File(location);
            if (!source.exists()) {
                // A missing location fails here, before a factory is chosen, and is logged as
                // DEPLOY_FAILED in the catch below.
                throw new DeploymentException("'" + location + "' does not exist");
            }
            InformedDeployable deployable;
            // For a bundle, or an application directory used where it is, the recorded location is
            // the original location itself.
            URI unpacked = location;
            if (isApplication(source)) {
                unpacked = unpack(source);
                // The factory gets the unpacked directory as its location and the original file as
                // its source location, which refresh reads back through getSourceUri.
                deployable = this.applicationFactory.create(unpacked, location, deploymentOptions);
            } else {
                deployable = this.bundleFactory.create(location, location, deploymentOptions);
            }
            // Built from the deployable's name and its version as text, for example name "shop"
            // and version "1.0.0".
            DeploymentIdentity identity = new StandardDeploymentIdentity(deployable.getName(), deployable.getVersion().toString());
            if (this.deployed.containsKey(identity)) {
                // The new deployable is undeployed before the rejection, and the one already
                // deployed under this identity is left alone.
                deployable.undeploy();
                throw new DeploymentException(identity + " is already deployed");
            }
            deployable.deploy();
            deployable.start();
            // The maps are filled only after deploy and start both succeed, so a failed deployment
            // leaves no record and can be retried.
            this.deployed.put(identity, deployable);
            this.deployedLocations.put(location, identity);
            this.unpackedLocations.put(identity, unpacked);
            return identity;
        } catch (DeploymentException e) {
            LOGGER.log(DeployerLogEvent.DEPLOY_FAILED, e, location, e.getMessage());
            throw e;
        } catch (UnableToSatisfyDependenciesException e) {
            LOGGER.log(DeployerLogEvent.DEPLOY_FAILED, e, location, e.getMessage());
            throw new DeploymentException("Unable to satisfy the dependencies of '" + location + "'", e);
        } catch (RuntimeException e) {
            LOGGER.log(DeployerLogEvent.DEPLOY_FAILED, e, location, e.getMessage());
            throw new DeploymentException("Unable to deploy '" + location + "'", e);
        }
    }

    public synchronized void undeploy(URI location) throws DeploymentException {
        DeploymentIdentity identity = this.deployedLocations.get(location);
        if (identity != null) {
            // An unknown location is ignored without error, so a pickup delete for a file that
            // never deployed does nothing.
            undeploy(identity.getSymbolicName(), identity.getVersion());
        }
    }

    public synchronized void undeploy(String applicationSymbolicName, String version) throws DeploymentException {
        InformedDeployable deployable = get(applicationSymbolicName, version);
        DeploymentIdentity identity = new StandardDeploymentIdentity(applicationSymbolicName, version);
        // The records are removed before stop and undeploy run, so the application is untracked
        // even if they throw; the finally block runs undeploy even when stop fails.
        this.deployed.remove(identity);
        // Removes a location whose value is this identity, through the live view of the map's
        // values.
        this.deployedLocations.values().remove(identity);
        this.unpackedLocations.remove(identity);
        try {
            deployable.stop();
        } finally {
            deployable.undeploy();
        }
        LOGGER.log(DeployerLogEvent.UNDEPLOYED, applicationSymbolicName, version);
    }

    public synchronized void refresh(String applicationSymbolicName, String version) throws DeploymentException {
        InformedDeployable deployable = get(applicationSymbolicName, version);
        File source = new File(deployable.getSourceUri());
        // Only a .par file is unpacked again, over the directory it was first unpacked to;
        // applications deployed from directories and plain bundles skip this step.
        if (source.isFile() && isApplication(source)) {
            unpack(source, new File(this.unpackedLocations.get(new StandardDeploymentIdentity(applicationSymbolicName, version))));
        }
        for (ModuleInfo moduleInfo : deployable.getModuleInfo()) {
            // Modules without a symbolic name are skipped, because the refresh is addressed by
            // that name.
            if (moduleInfo.getUnscopedSymbolicName() != null) {
                deployable.refresh(moduleInfo.getUnscopedSymbolicName(), null, null);
            }
        }
    }

    public synchronized void updateResource(String applicationSymbolicName, String version, String moduleSymbolicName, URI resourceLocation,
        String targetPath) throws DeploymentException {
        get(applicationSymbolicName, version).updateResource(moduleSymbolicName, resourceLocation, targetPath);
    }

    public synchronized void deleteResource(String applicationSymbolicName, String version, String moduleSymbolicName, String targetPath)
        throws DeploymentException {
        get(applicationSymbolicName, version).deleteResource(moduleSymbolicName, targetPath);
    }

    private InformedDeployable get(String applicationSymbolicName, String version) throws DeploymentException {
        InformedDeployable deployable = this.deployed.get(new StandardDeploymentIdentity(applicationSymbolicName, version));
        if (deployable == null) {
            throw new DeploymentException("Application '" + applicationSymbolicName + "' version '" + version + "' is not deployed");
        }
        return deployable;
    }

    private static boolean isApplication(File source) {
        if (source.isFile()) {
            // A file counts as an application only by its .par suffix; a directory counts only if
            // its manifest has Application-SymbolicName. A missing or unreadable manifest sends
            // the directory to the bundle factory.
            return source.getName().endsWith(".par");
        }
        File manifestFile = new File(source, "META-INF/MANIFEST.MF");
        if (!manifestFile.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(manifestFile)) {
            return new Manifest(in).getMainAttributes().getValue("Application-SymbolicName") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Unpacks a <code>.par</code> into a new directory of the deploy area; a directory is used where it is. */
    private URI unpack(File source) {
        if (source.isDirectory()) {
            return source.toURI();
        }
        // DeployArea.createDirectory hands back an emptied directory.
        File directory = this.applicationArea.createDirectory(DIRECTORY_COUNTER.incrementAndGet() + "-" + source.getName()).toFile();
        unpack(source, directory);
        return directory.toURI();
    }

    private static void unpack(File source, File directory) {
        PathReference target = new PathReference(directory);
        // The target is cleared first, so an unpack during refresh leaves no file that the new
        // .par no longer contains.
        target.delete(true);
        try {
            JarUtils.unpackTo(new PathReference(source), target);
        } catch (IOException e) {
            throw new FatalDeploymentException("Unable to unpack '" + source + "'", e);
        }
    }
}
