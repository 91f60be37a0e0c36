/*
 * Keeps the bundles and libraries found by a file-system search in two location tables, each
 * backed by its own cache file, and answers every lookup by scanning those tables. refresh, run
 * once from the constructor, rebuilds both tables from their caches when both files are newer than
 * the searched files, and otherwise searches again, registers each match and rewrites both caches.
 * Each refresh replaces the tables, and every method that touches them is synchronized on the
 * repository. Lookups returning one result pick the highest version in the range; lookups
 * returning sets keep table order.
 */
package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.BundleProvisioningException;
import com.velrerix.server.osgi.provisioning.LibraryDefinition;
import com.velrerix.server.osgi.provisioning.support.BundleDefinitionFactory;
import com.velrerix.server.osgi.provisioning.support.LibraryDefinitionFactory;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.osgi.framework.Version;

/**
 * A repository of the bundles and libraries matched by a search path such as
 * <code>repository/bundles/subsystems/{name}/{bundle}.jar</code>. Each match whose manifest has a
 * Bundle-SymbolicName is a bundle, and each one that has a Library-SymbolicName is a library;
 * other matches are skipped. The definitions are cached under the cache location and read back
 * from there while nothing in the search path is newer than the cache.
 */
public final class FileSystemBundleRepository implements BundleRepository {

    /**
     * Used for warnings about skipped files and duplicate definitions.
     */
    private static final Tracer TRACER = TracerFactory.createTracer(FileSystemBundleRepository.class);

    /**
     * Reports the age of the searched files and walks them during refresh.
     */
    private final FileSystemSearcher searcher;

    private final File bundleCacheFile;

    private final File libraryCacheFile;

    /**
     * Replaced with a new table on each refresh, so every refresh rereads its cache file.
     */
    private BundleDefinitionTable bundles;

    private LibraryDefinitionTable libraries;

    /**
     * @param absoluteRoot the directory a relative search path is resolved against
     * @throws IllegalArgumentException if the search path's root directory does not exist
     */
    public FileSystemBundleRepository(String searchPath, String cacheLocationPath, String absoluteRoot) {
        this.searcher = new StandardFileSystemSearcher(searchPath, absoluteRoot);
        File cacheDirectory = new File(cacheLocationPath);
        // Creates the cache directory before any table reads or writes a file in it; the result is
        // not checked.
        cacheDirectory.mkdirs();
        this.bundleCacheFile = new File(cacheDirectory, "bundles.cache");
        this.libraryCacheFile = new File(cacheDirectory, "libraries.cache");
        refresh();
    }

    public synchronized void refresh() {
        // A cache counts as current only when its file was modified later than this age.
        long age = this.searcher.getAgeOfDefinitionSpace();
        this.bundles = new BundleDefinitionTable(this.bundleCacheFile, age);
        this.libraries = new LibraryDefinitionTable(this.libraryCacheFile, age);
        // Both caches must be current; if only one is, both tables are emptied and filled again,
        // because a single search fills both.
        if (this.bundles.isFromCache() && this.libraries.isFromCache()) {
            return;
        }
        this.bundles.clear();
        this.libraries.clear();
        this.searcher.search(new FileSystemSearcher.SearchCallback() {

            public void found(File file, boolean terminal) {
                // Only matches reported as terminal are registered.
                if (terminal) {
                    register(file);
                }
            }
        });
        // Writing both caches after the search makes their files newer than the age read above, so
        // the next refresh can use them until a searched file changes.
        updateCaches();
    }

    private void register(File file) {
        try {
            BundleDefinition bundle = BundleDefinitionFactory.createBundleDefinition(file);
            // A Bundle-SymbolicName makes the file a bundle, and the library check is then skipped
            // even if library headers are also present.
            if (bundle.getManifest().getBundleSymbolicName() != null) {
                registerBundleDefinition(bundle);
                return;
            }
            LibraryDefinition library = LibraryDefinitionFactory.createLibraryDefinition(file);
            if (library.getSymbolicName() != null) {
                registerLibraryDefinition(library);
            }
        } catch (BundleProvisioningException e) {
            TRACER.traceWarning("Skipping '%s', which is neither a bundle nor a library", e, file);
        }
    }

    synchronized void registerBundleDefinition(BundleDefinition bundleDefinition) {
        try {
            this.bundles.add(bundleDefinition);
        } catch (DuplicateDefinitionException e) {
            TRACER.traceWarning("Bundle %s is already in the repository", e.getExistingDefinition());
        }
    }

    synchronized void registerLibraryDefinition(LibraryDefinition libraryDefinition) {
        try {
            this.libraries.add(libraryDefinition);
        } catch (DuplicateDefinitionException e) {
            TRACER.traceWarning("Library %s is already in the repository", e.getExistingDefinition());
        }
    }

    synchronized void updateCaches() {
        this.bundles.writeCache();
        this.libraries.writeCache();
    }

    public synchronized BundleDefinition findBySymbolicName(String symbolicName, VersionRange versionRange) {
        BundleDefinition best = null;
        for (BundleDefinition bundle : this.bundles.getAll()) {
            BundleManifest manifest = bundle.getManifest();
            // Only a strictly higher version replaces best, so ties keep the first bundle found;
            // e.g. with versions 1.0, 1.5 and 2.0 and range [1,2), 2.0 is outside the range and
            // 1.5 wins.
            if (symbolicName.equals(manifest.getBundleSymbolicName().getSymbolicName()) && versionRange.includes(version(manifest))
                && (best == null || version(manifest).compareTo(version(best.getManifest())) > 0)) {
                best = bundle;
            }
        }
        return best;
    }

    public synchronized Set<? extends BundleDefinition> findByExportedPackage(String packageName, VersionRange versionRange) {
        Set<BundleDefinition> found = new LinkedHashSet<BundleDefinition>();
        for (BundleDefinition bundle : this.bundles.getAll()) {
            BundleManifest.ExportPackageHeader exports = bundle.getManifest().getExportPackageHeader();
            if (exports != null) {
                for (BundleManifest.ExportPackageHeader.PackageExport export : exports.getPackageExports()) {
                    // A bundle that matches through several exports is added once, because found
                    // is a set.
                    if (export.getPackageNames().contains(packageName) && versionRange.includes(export.getVersion())) {
                        found.add(bundle);
                    }
                }
            }
        }
        return found;
    }

    public synchronized Set<? extends BundleDefinition> findByFragmentHost(String bundleSymbolicName, Version version) {
        Set<BundleDefinition> found = new LinkedHashSet<BundleDefinition>();
        for (BundleDefinition bundle : this.bundles.getAll()) {
            BundleManifest.FragmentHostHeader host = bundle.getManifest().getFragmentHostHeader();
            // The fragment's bundle-version attribute is parsed into a new range for each bundle
            // checked.
            if (host != null && bundleSymbolicName.equals(host.getBundleSymbolicName())
                && new VersionRange(host.getAttributes().get("bundle-version")).includes(version)) {
                found.add(bundle);
            }
        }
        return found;
    }

    public synchronized LibraryDefinition findLibrary(String libraryName, VersionRange versionRange) {
        LibraryDefinition best = null;
        for (LibraryDefinition library : this.libraries.getAll()) {
            // Same choice as findBySymbolicName: the highest version in range wins and ties keep
            // the first library found.
            if (libraryName.equals(library.getSymbolicName()) && versionRange.includes(library.getVersion())
                && (best == null || library.getVersion().compareTo(best.getVersion()) > 0)) {
                best = library;
            }
        }
        return best;
    }

    /**
     * getAll returns a new set, so callers can iterate it while a refresh replaces the tables.
     */
    public synchronized Set<? extends BundleDefinition> getBundles() {
        return this.bundles.getAll();
    }

    public synchronized Set<? extends LibraryDefinition> getLibraries() {
        return this.libraries.getAll();
    }

    /**
     * Version.parseVersion turns a null Bundle-Version into 0.0.0.
     */
    private static Version version(BundleManifest manifest) {
        return Version.parseVersion(manifest.getBundleVersion());
    }

    @Override
    public String toString() {
        // Identifies the repository by its searcher's text.
        return getClass().getSimpleName() + " [" + this.searcher + "]";
    }
}
