package com.velrerix.server.osgi.framework;

import com.velrerix.server.osgi.manifest.BundleManifest;

import java.util.List;

/**
 * Expands the <code>Import-Bundle</code> header of manifests into <code>Import-Package</code> entries, which the
 * framework understands.
 */
public interface ImportExpander {

    /**
     * Replaces the <code>Import-Bundle</code> header of each manifest by an <code>Import-Package</code> entry, at the
     * exported version, for each package an imported bundle exports, unless the manifest imports the package itself.
     * An imported bundle is looked for among the given manifests first, then among the installed bundles, then in the
     * repository.
     * 
     * @throws ImportMergeException if two bundles a manifest imports export the same package
     * @throws UnableToSatisfyDependenciesException if a bundle a manifest must import is not found
     */
    void expandImports(List<BundleManifest> manifests) throws ImportMergeException, UnableToSatisfyDependenciesException;
}
