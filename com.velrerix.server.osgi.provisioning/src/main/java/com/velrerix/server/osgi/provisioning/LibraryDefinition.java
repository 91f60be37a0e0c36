package com.velrerix.server.osgi.provisioning;

import com.velrerix.server.osgi.manifest.BundleManifest;

import java.util.List;

import org.osgi.framework.Version;

/**
 * A library: a named, versioned group of bundles, declared by the headers Library-SymbolicName,
 * Library-Version and Import-Bundle. Definitions are equal when their locations are.
 */
public interface LibraryDefinition extends Definition {

    /** The Library-SymbolicName, or null when the location declares no library. */
    String getSymbolicName();

    /** The Library-Version, 0.0.0 when absent. */
    Version getVersion();

    /** The bundles named by the Import-Bundle header; empty when absent. */
    List<BundleManifest.ImportBundleHeader.BundleImport> getLibraryBundles();
}
