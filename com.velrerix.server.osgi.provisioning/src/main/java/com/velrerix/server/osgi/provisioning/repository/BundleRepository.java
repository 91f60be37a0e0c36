package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.LibraryDefinition;

import java.util.Set;

import org.osgi.framework.Version;

/**
 * Finds bundles by their manifest headers, and libraries by name, never by file name.
 */
public interface BundleRepository {

    /** The bundle with the highest version in the range, or null if there is none. */
    BundleDefinition findBySymbolicName(String symbolicName, VersionRange versionRange);

    /** The bundles exporting the package at a version in the range; empty if none. */
    Set<? extends BundleDefinition> findByExportedPackage(String packageName, VersionRange versionRange);

    /** The fragments whose Fragment-Host names the bundle and whose bundle-version range includes the version. */
    Set<? extends BundleDefinition> findByFragmentHost(String bundleSymbolicName, Version version);

    /** The library with the highest version in the range, or null if there is none. */
    LibraryDefinition findLibrary(String libraryName, VersionRange versionRange);

    /** Searches the repository again. */
    void refresh();

    /**
     * Equality is by location, so the set holds at most one bundle per location.
     */
    Set<? extends BundleDefinition> getBundles();

    /**
     * At most one library per location, for the same reason.
     */
    Set<? extends LibraryDefinition> getLibraries();
}
