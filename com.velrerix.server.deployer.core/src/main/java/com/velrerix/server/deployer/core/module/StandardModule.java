/*
 * A module that carries a bundle artefact through its lifecycle. The constructor copies the
 * artefact into a new directory of the deploy area, records a digest of the source and reads the
 * manifest, giving a plain WAR a symbolic name. The caller then sets a personality and calls
 * transform, install (which writes the manifest with the personality as Module-Type and installs
 * the bundle from the directory), deploy (which starts the bundle without waiting), checkDeployed
 * (which waits up to the configured timeout) and start; stop and undeploy reverse this, and
 * undeploy deletes the directory. refresh does nothing when the source digest is unchanged;
 * otherwise it copies again, updates the bundle and repeats deploy, checkDeployed and start.
 */
package com.velrerix.server.deployer.core.module;

import com.velrerix.server.deployer.core.CompletableDeploymentContext;
import com.velrerix.server.deployer.core.DeployerConfiguration;
import com.velrerix.server.deployer.core.DeploymentArtefact;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.FatalDeploymentException;
import com.velrerix.server.deployer.core.InformedDeployable;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.deployer.core.ModuleDeployerSet;
import com.velrerix.server.deployer.core.ZeroModulePersonality;
import com.velrerix.server.deployer.core.event.DeploymentListener;
import com.velrerix.server.deployer.core.internal.DeployArea;
import com.velrerix.server.deployer.core.internal.ExplodedDirectoryDeploymentArtefact;
import com.velrerix.server.io.core.JarUtils;
import com.velrerix.server.io.core.PathReference;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.springframework.context.ApplicationContext;

/**
 * A module made from a bundle artefact (a jar or a directory), which it copies into its own directory in the deploy
 * area and installs from there, with the manifest its transform and scoping left.
 */
public final class StandardModule implements Module {

    private static final Tracer TRACER = TracerFactory.createTracer(StandardModule.class);

    private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    private static final String WAR_SUFFIX = ".war";

    /**
     * Static, so modules with the same file name still get separate directories, for example
     * "3-web.war" and "4-web.war".
     */
    private static final AtomicInteger DIRECTORY_COUNTER = new AtomicInteger();

    private final InformedDeployable informedDeployable;

    private final URI bundleLocation;

    private final OsgiFramework osgi;

    private final BundleManifestFactory bundleManifestFactory;

    private final StandardModuleRegistry moduleRegistry;

    private final PackageAdmin packageAdmin;

    private final DeployerConfiguration deployerConfiguration;

    private final BundleStarter bundleStarter;

    private final DeploymentListener deploymentListener;

    private final PathReference directory;

    private final StandardModuleData moduleData;

    private final String unscopedSymbolicName;

    /**
     * Compared by refresh to detect a changed source, and updated after each new copy.
     */
    private String sourceDigest;

    private ZeroModulePersonality personality;

    private Module context;

    /**
     * Null before install and after undeploy; stop, undeploy and refresh check for null before
     * touching the bundle.
     */
    private volatile Bundle bundle;

    /**
     * Set by deploy and waited on by checkDeployed, so deploy must run first.
     */
    private Future<ApplicationContext> started;

    public StandardModule(InformedDeployable informedDeployable, DeployArea deployArea, URI bundleLocation, BundleInstaller bundleInstaller,
        BundleManifestFactory bundleManifestFactory, OsgiFramework osgi, StandardModuleRegistry moduleRegistry, PackageAdmin packageAdmin,
        TracingService tracingService, DeployerConfiguration deployerConfiguration, BundleStarter bundleStarter,
        DeploymentListener deploymentListener) throws DeploymentException {
        this.informedDeployable = informedDeployable;
        this.bundleLocation = bundleLocation;
        this.osgi = osgi;
        this.bundleManifestFactory = bundleManifestFactory;
        this.moduleRegistry = moduleRegistry;
        this.packageAdmin = packageAdmin;
        this.deployerConfiguration = deployerConfiguration;
        this.bundleStarter = bundleStarter;
        this.deploymentListener = deploymentListener;

        File source = new File(bundleLocation);
        // DeployArea.createDirectory empties any directory that already has this name before
        // returning it.
        this.directory = deployArea.createDirectory(DIRECTORY_COUNTER.incrementAndGet() + "-" + source.getName());
        copy(source, this.directory);
        // The digest is taken from the source rather than the copy, so refresh compares the source
        // with itself as it was before.
        this.sourceDigest = digest(source);
        BundleManifest bundleManifest = readManifest();
        // Only for a .war without a symbolic name: "shop.war" gets a version 2 manifest and the
        // symbolic name made from "shop".
        if (bundleManifest.getBundleSymbolicName() == null && source.getName().endsWith(WAR_SUFFIX)) {
            // A plain WAR becomes a bundle whose symbolic name is its file's name without the extension.
            String name = source.getName();
            bundleManifest.setBundleManifestVersion(2);
            bundleManifest.setBundleSymbolicName(bundleManifestFactory.createBundleSymbolicName(name.substring(0, name.length() - WAR_SUFFIX.length())));
        }
        this.moduleData = new StandardModuleData(source.getName(), bundleManifest);
        BundleManifest.BundleSymbolicName symbolicName = this.moduleData.getBundleManifest().getBundleSymbolicName();
        // Null when the manifest has no symbolic name, for example a plain jar; toString then
        // shows "null".
        this.unscopedSymbolicName = symbolicName == null ? null : symbolicName.getSymbolicName();
    }

    public ModuleData getModuleData() {
        return this.moduleData;
    }

    public String getUnscopedSymbolicName() {
        return this.unscopedSymbolicName;
    }

    public void setPersonality(ZeroModulePersonality personality) {
        this.personality = personality;
    }

    public void transform() throws DeploymentException {
        this.personality.transform();
    }

    public void install() throws DeploymentException {
        // The manifest is written first so that the installed bundle reads the Module-Type and
        // whatever transform changed. The module is registered against its bundle only once
        // installation succeeds.
        writeManifest();
        try {
            this.bundle = this.osgi.getBundleContext().installBundle("reference:" + this.directory.toURI());
        } catch (BundleException e) {
            throw new DeploymentException("Unable to install module '" + this.moduleData.getFilename() + "' of " + this.informedDeployable, e);
        }
        this.moduleRegistry.associateModule(this.bundle, this);
    }

    public void deploy() throws DeploymentException {
        // The personality is told before the bundle starts, so it can act before start.
        this.personality.onStarting();
        try {
            // Only starts the bundle; the returned future is waited on later in checkDeployed.
            this.started = this.bundleStarter.start(this.bundle);
        } catch (BundleException e) {
            throw new DeploymentException("Unable to start bundle '" + this.bundle.getSymbolicName() + "'", e);
        }
    }

    public void checkDeployed() throws DeploymentException {
        try {
            // A timeout, an interruption or a failure of the start all become a
            // DeploymentException; the personality and the listener are told only after success.
            this.started.get(getDeploymentTimeoutSeconds(), TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new DeploymentException("Bundle '" + this.bundle.getSymbolicName() + "' was not deployed", e);
        }
        this.personality.deploy();
        this.deploymentListener.deployed(this);
    }

    public void start() throws DeploymentException {
        this.personality.start();
    }

    public void stop() throws DeploymentException {
        this.personality.stop();
        // The personality stops first, then the bundle; no bundle means the module was never
        // installed or has been undeployed.
        if (this.bundle != null) {
            try {
                this.bundle.stop();
            } catch (BundleException e) {
                throw new DeploymentException("Unable to stop bundle '" + this.bundle.getSymbolicName() + "'", e);
            }
        }
    }

    public void undeploy() throws DeploymentException {
        // Kept in a local variable so the error message can still name the bundle after the field
        // is cleared.
        Bundle installed = this.bundle;
        try {
            if (this.personality != null) {
                this.personality.undeploy();
            }
            if (installed != null) {
                // The field is cleared before uninstalling, so a later stop or undeploy finds no
                // bundle even if uninstall fails.
                this.bundle = null;
                this.moduleRegistry.dissociateModule(installed);
                installed.uninstall();
                // PackageAdmin refreshes the packages of the uninstalled bundle so that other
                // bundles wired to it are resolved again; the listener is told only when a bundle
                // was actually there.
                this.packageAdmin.refreshPackages(new Bundle[] { installed });
                this.deploymentListener.undeployed(this);
            }
        } catch (BundleException e) {
            throw new DeploymentException("Unable to uninstall bundle '" + installed.getSymbolicName() + "'", e);
        } finally {
            // The copy is deleted whatever happens, including when the personality's undeploy
            // throws.
            this.directory.delete(true);
        }
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    /**
     * Copies the artefact again, if it changed, keeping the module's deployed manifest, and updates and restarts the
     * bundle.
     */
    public boolean refresh(String symbolicName, ModuleDeployerSet moduleDeployerSet, CompletableDeploymentContext deploymentContext)
        throws DeploymentException {
        File source = new File(this.bundleLocation);
        // Nothing happens, and false is returned, when the source has gone, the module is not
        // installed, or its content digests the same as before.
        if (!source.exists() || this.bundle == null || digest(source).equals(this.sourceDigest)) {
            return false;
        }
        TRACER.traceInfo("Refreshing module '%s' of %s", symbolicName, this.informedDeployable);
        stop();
        // The directory is cleared before copying again, so files removed from the source also
        // disappear from the copy.
        this.directory.delete(true);
        copy(source, this.directory);
        this.sourceDigest = digest(source);
        // The personality is chosen again from the module's current data, and writeManifest then
        // replaces the freshly copied manifest with the one kept in the module data.
        ModuleDeployer moduleDeployer = moduleDeployerSet.determinePersonality(deploymentContext, this);
        setPersonality(moduleDeployer.createPersonality(deploymentContext, this));
        writeManifest();
        try {
            // The bundle is updated in place from the directory it was installed from, so it keeps
            // its identity in the framework.
            this.bundle.update();
        } catch (BundleException e) {
            throw new DeploymentException("Unable to update bundle '" + this.bundle.getSymbolicName() + "'", e);
        }
        deploy();
        checkDeployed();
        start();
        // The deployment context is told only after the whole cycle has succeeded.
        deploymentContext.completed();
        return true;
    }

    public void updateResource(String symbolicName, URI resourceLocation, String targetPath) throws DeploymentException {
        // The target path is relative to the module's directory, the one the bundle was installed
        // from; nothing is restarted here.
        Path target = this.directory.newChild(targetPath).createFile().toFile().toPath();
        try {
            Files.copy(new File(resourceLocation).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DeploymentException("Unable to update '" + targetPath + "' of module '" + symbolicName + "'", e);
        }
    }

    public void deleteResource(String symbolicName, String targetPath) throws DeploymentException {
        // A false result from delete is reported as a failure to delete.
        if (!this.directory.newChild(targetPath).delete(true)) {
            throw new DeploymentException("Unable to delete '" + targetPath + "' of module '" + symbolicName + "'");
        }
    }

    public void setContext(Module context) {
        this.context = context;
    }

    public Module getContext() {
        return this.context;
    }

    public int getDeploymentTimeoutSeconds() {
        return this.deployerConfiguration.getDeploymentTimeoutSeconds();
    }

    @Override
    public String toString() {
        return "Module '" + this.moduleData.getFilename() + "' (" + this.unscopedSymbolicName + ")";
    }

    private BundleManifest readManifest() {
        File manifest = this.directory.newChild(MANIFEST_PATH).toFile();
        if (!manifest.isFile()) {
            // Without a manifest file, for example in a plain jar, an empty manifest is returned.
            return this.bundleManifestFactory.createBundleManifest();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(manifest), "UTF-8")) {
            return this.bundleManifestFactory.createBundleManifest(reader);
        } catch (IOException e) {
            throw new FatalDeploymentException("Unable to read '" + manifest + "'", e);
        }
    }

    /** Writes the manifest, with the personality as its <code>Module-Type</code>, to the module's directory. */
    private void writeManifest() {
        Manifest manifest = this.moduleData.getBundleManifest().toManifest();
        if (manifest.getMainAttributes().getValue("Manifest-Version") == null) {
            manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        }
        // Needs a personality to be set first; its name is written as Module-Type.
        manifest.getMainAttributes().putValue("Module-Type", this.personality.getPersonality());
        PathReference file = this.directory.newChild(MANIFEST_PATH).createFile();
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            manifest.write(out);
        } catch (IOException e) {
            throw new FatalDeploymentException("Unable to write '" + file + "'", e);
        }
    }

    /** Copies a jar's content or a directory into <code>target</code>. */
    private static void copy(File source, PathReference target) {
        try {
            if (source.isDirectory()) {
                final Path from = source.toPath();
                // The target directory is empty here both at construction and during refresh, so
                // the copy mirrors the source.
                final Path to = target.createDirectory().toFile().toPath();
                try (Stream<Path> paths = Files.walk(from)) {
                    // Files.walk visits the root first and each parent before its children, so the
                    // root maps to the target itself and directories exist before their files are
                    // copied.
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        Path copy = to.resolve(from.relativize(path).toString());
                        if (Files.isDirectory(path)) {
                            Files.createDirectories(copy);
                        } else {
                            Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            } else {
                // A jar is unpacked into a cleared target, so its entries become files of the
                // module directory.
                target.delete(true);
                JarUtils.unpackTo(new PathReference(source), target);
            }
        } catch (IOException e) {
            throw new FatalDeploymentException("Unable to copy '" + source + "' to '" + target + "'", e);
        }
    }

    /** A digest of the artefact's files, by path and content. */
    private static String digest(File source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            Path from = source.toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                // The paths are sorted so the digest does not depend on walk order, and each path
                // is hashed so a rename changes it. For a jar, the walk yields only the file
                // itself, with the empty relative path and the whole jar's bytes.
                for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                    digest.update(from.relativize(path).toString().getBytes("UTF-8"));
                    if (Files.isRegularFile(path)) {
                        digest.update(Files.readAllBytes(path));
                    }
                }
            }
            // Arrays.toString gives text such as "[12, -3, ...]", which is used only for equality
            // checks.
            return Arrays.toString(digest.digest());
        } catch (IOException e) {
            throw new FatalDeploymentException("Unable to read '" + source + "'", e);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this exception is treated as impossible.
            throw new IllegalStateException(e);
        }
    }

    private final class StandardModuleData implements ModuleData {

        private final String filename;

        private final BundleManifest bundleManifest;

        /**
         * A ConcurrentHashMap, so a null name or null value passed to setAttribute throws a
         * NullPointerException.
         */
        private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

        StandardModuleData(String filename, BundleManifest bundleManifest) {
            this.filename = filename;
            this.bundleManifest = bundleManifest;
        }

        public String getFilename() {
            return this.filename;
        }

        public File getFile() {
            // Returns the module's copy in the deploy area, not the original source.
            return directory.toFile();
        }

        public DeploymentArtefact.Entry getEntry(String path) {
            // Entries are read from the copy, so they reflect transform changes and resource
            // updates.
            return new ExplodedDirectoryDeploymentArtefact(directory.toURI()).getEntry(path);
        }

        public BundleManifest getBundleManifest() {
            return this.bundleManifest;
        }

        public void setAttribute(String name, Object value) {
            this.attributes.put(name, value);
        }

        public Object getAttribute(String name) {
            return this.attributes.get(name);
        }
    }
}
