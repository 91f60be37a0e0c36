/*
 * Installs bundles and libraries by copying them into a single install directory, then registers
 * the copy with a wrapped file-system repository and has it update its caches. All lookups,
 * refresh and listings are passed straight to that delegate. The delegate's search pattern covers
 * every entry placed directly in the install directory. Library JARs are expanded into a directory
 * of the same base name and the copied JAR is removed, so such libraries are registered from
 * directories.
 */
package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.BundleProvisioningException;
import com.velrerix.server.osgi.provisioning.LibraryDefinition;
import com.velrerix.server.osgi.provisioning.support.BundleDefinitionFactory;
import com.velrerix.server.osgi.provisioning.support.LibraryDefinitionFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.osgi.framework.Version;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

final class MutableFileSystemBundleRepository implements MutableBundleRepository {

    private static final Tracer TRACER = TracerFactory.createTracer(MutableFileSystemBundleRepository.class);

    private final File installDirectory;

    private final FileSystemBundleRepository delegate;

    MutableFileSystemBundleRepository(String installPath, String cacheLocationPath, String absoluteRoot) {
        File installDirectory = new File(installPath);
        // A missing directory is created; a failed mkdirs is caught by the isDirectory check
        // below, which also rejects a path that names a regular file.
        if (!installDirectory.exists()) {
            if (TRACER.isDebugEnabled()) {
                TRACER.traceDebug("Creating install directory '" + installDirectory.getAbsolutePath() + "'.");
            }
            installDirectory.mkdirs();
        }
        if (!installDirectory.isDirectory()) {
            throw new IllegalArgumentException("Install path '" + installPath + " either does not exist or is not a directory.");
        }
        this.installDirectory = installDirectory;
        // The {name} element has nothing before or after its placeholder, so every file or
        // directory directly inside the install directory matches, and the install directory
        // itself becomes the search root.
        String searchPath = this.installDirectory.getAbsolutePath() + "/{name}"; // each installed artifact sits directly inside the install directory
        this.delegate = new FileSystemBundleRepository(searchPath, cacheLocationPath, absoluteRoot);
    }

    public Set<? extends BundleDefinition> findByExportedPackage(String packageName, VersionRange versionRange) {
        return delegate.findByExportedPackage(packageName, versionRange);
    }

    public BundleDefinition findBySymbolicName(String symbolicName, VersionRange versionRange) {
        return delegate.findBySymbolicName(symbolicName, versionRange);
    }

    public Set<? extends BundleDefinition> findByFragmentHost(String bundleSymbolicName, Version version) {
        return delegate.findByFragmentHost(bundleSymbolicName, version);
    }

    public LibraryDefinition findLibrary(String libraryName, VersionRange versionRange) {
        return delegate.findLibrary(libraryName, versionRange);
    }

    public BundleDefinition addBundle(File location) {
        if (!location.exists()) {
            throw new IllegalArgumentException("Bundle location '" + location + "' does not exist.");
        }

        // The definition is built from the installed copy, not the source, so it points into the
        // install directory.
        File installedLocation = copyLocation(location);
        BundleDefinition bundleDefinition = BundleDefinitionFactory.createBundleDefinition(installedLocation);
        // Registration comes before updateCaches so the caches are updated with the new definition
        // already included.
        this.delegate.registerBundleDefinition(bundleDefinition);
        this.delegate.updateCaches();
        return bundleDefinition;
    }

    public LibraryDefinition addLibrary(File location) {
        if (!location.exists()) {
            throw new IllegalArgumentException("Library location '" + location + "' does not exist.");
        }

        File installedLocation = copyLocation(location);

        // Example: copying lib.jar yields installDir/lib.jar, which is expanded into
        // installDir/lib and then deleted, so the library definition is created from the lib
        // directory. Directories and non-JAR files are registered as copied.
        if (installedLocation.isFile() && installedLocation.getName().endsWith(".jar")) {
            File originalInstallLocation = installedLocation;
            installedLocation = expandJar(installedLocation);
            originalInstallLocation.delete();
        }
        LibraryDefinition libraryDefinition = LibraryDefinitionFactory.createLibraryDefinition(installedLocation);
        this.delegate.registerLibraryDefinition(libraryDefinition);
        this.delegate.updateCaches();
        return libraryDefinition;
    }

    private File expandJar(File installedLocation) {
        // The target directory name is the JAR name with its extension stripped; mkdir's result is
        // not checked, so an existing directory is reused.
        File targetDir = new File(installDirectory.getAbsolutePath() + File.separator + StringUtils.stripFilenameExtension(installedLocation.getName()));
        targetDir.mkdir();
        try {
            JarFile jar = new JarFile(installedLocation);
            try {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    expandEntry(targetDir, entry, jar);
                }
            } finally {
                // Closing in finally releases the JAR even when an entry fails; any IOException,
                // including a rejected entry, becomes a BundleProvisioningException.
                jar.close();
            }
            return targetDir;
        } catch (IOException e) {
            throw new BundleProvisioningException("Unable to expand library JAR '" + installedLocation + "'.", e);
        }
    }

    private void expandEntry(File targetDir, JarEntry entry, JarFile jar) throws IOException {
        File file = new File(targetDir + File.separator + entry);
        String targetPath = targetDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Canonical paths resolve '..' segments, so an entry named ../other.txt under /inst/lib
        // resolves to /inst/other.txt and is rejected. Appending the separator stops a sibling
        // such as /inst/library from passing a prefix test against /inst/lib.
        if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
            throw new IOException("JAR entry '" + entry.getName() + "' in JAR '" + jar.getName() + "' lies outside target directory '" + targetDir + "'.");
        }
        if (entry.isDirectory()) {
            file.mkdirs();
        } else {
            // Parent directories are created first because a JAR may list a file before, or
            // without, its directory entry.
            file.getParentFile().mkdirs();
            file.createNewFile();
            InputStream in = jar.getInputStream(entry);
            OutputStream out = new FileOutputStream(file);
            try{
                FileCopyUtils.copy(in, out);
            } catch (IOException ex) {
                throw new BundleProvisioningException("Unable to expand JAR entry '" + entry.getName() + "' in JAR '" + jar.getName() + "'.", ex);
            }
        }
    }

    private File copyLocation(File location) {
        // The artifact keeps its own name under the install directory; installing a second
        // artifact with the same name is refused rather than overwritten.
        File target = new File(this.installDirectory.getPath() + File.separatorChar + location.getName());
        if (target.exists()) {
            throw new RuntimeException("Illegal attempt to install bundle to existing target: " + target);
        }

        // Anything that is not a regular file is copied as a directory tree.
        if (location.isFile()) {
            copyFile(location, target);
        } else {
            copyDir(location, target);
        }

        return target;
    }

    private void copyDir(File location, File target) {
        target.mkdir();
        File[] files = location.listFiles();
        // listFiles returns null when the directory cannot be read, in which case the target is
        // left empty.
        if (files != null) {
            for (File file : files) {
                File nestedTarget = new File(target.getAbsolutePath() + File.separatorChar + file.getName());
                if (file.isDirectory()) {
                    copyDir(file, nestedTarget);
                } else {
                    copyFile(file, nestedTarget);
                }
            }
        }
    }

    private void copyFile(File location, File target) {
        try {
            FileCopyUtils.copy(location, target);
        } catch (IOException ex) {
            throw new BundleProvisioningException("Unable to copy file at source '" + location + "'  into repository.", ex);
        }
    }

    public void refresh() {
        this.delegate.refresh();
    }

    public Set<? extends BundleDefinition> getBundles() {
        return this.delegate.getBundles();
    }

    public Set<? extends LibraryDefinition> getLibraries() {
        return this.delegate.getLibraries();
    }
}
