package com.velrerix.server.osgi.framework;

import com.velrerix.server.osgi.manifest.VersionRange;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Installs bundles found in the repository by symbolic name, together with the repository bundles their
 * constraints need.
 */
public interface BundleInstaller {

    /**
     * Installs the highest version of the named bundle with the repository bundles it needs. Callers start it.
     */
    Bundle installBundle(String symbolicName) throws BundleException, UnableToSatisfyDependenciesException;

    /**
     * As {@link #installBundle(String)}, but the bundles it needs are installed only when <code>satisfy</code> is
     * true: otherwise {@link #satisfyConstraints(Bundle[])} does it later.
     */
    Bundle installBundle(String symbolicName, boolean satisfy) throws BundleException, UnableToSatisfyDependenciesException;

    /**
     * Like installBundle(String), but limited to versions within the given range.
     */
    Bundle installBundle(String symbolicName, VersionRange versionRange) throws BundleException, UnableToSatisfyDependenciesException;

    /**
     * Installs the repository bundles the given bundles need and resolves the given bundles.
     */
    void satisfyConstraints(Bundle[] bundles) throws UnableToSatisfyDependenciesException;

    /**
     * The expander of <code>Import-Bundle</code> headers over the installed bundles and the repository.
     */
    ImportExpander getImportExpander();
}
