/*
 * Presents an ordered array of repositories as one mutable repository. Single-result lookups
 * return the first non-null hit in array order. Set lookups merge every repository's results into
 * an insertion-ordered set that skips bundles whose symbolic name and version already appear. The
 * add operations go to the first repository that is mutable. refresh reaches every repository,
 * while getBundles and getLibraries union all results without ordering or version-based
 * deduplication.
 */
package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.LibraryDefinition;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.osgi.framework.Version;

/** Delegates operations to one or more BundleRepository instances. */
final class CompositeBundleRepository implements MutableBundleRepository {

    /**
     * Order matters: earlier repositories take precedence in every lookup and receive all
     * additions.
     */
    private final BundleRepository[] chainedRepositories;

    public CompositeBundleRepository(BundleRepository[] chainedRepositories) {
        this.chainedRepositories = chainedRepositories;
    }

    /** {@inheritDoc} */
    public BundleDefinition findBySymbolicName(String symbolicName, VersionRange versionRange) {
        // Stops at the first repository that returns a definition, so a later repository holding a
        // higher matching version is never consulted.
        for (BundleRepository repository : chainedRepositories) {
            BundleDefinition bundleDefinition = repository.findBySymbolicName(symbolicName, versionRange);
            if (bundleDefinition != null) {
                return bundleDefinition;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public Set<? extends BundleDefinition> findByExportedPackage(String packageName, VersionRange versionRange) {
        // A LinkedHashSet keeps results in repository order, so definitions from earlier
        // repositories come first and win over later duplicates.
        Set<BundleDefinition> bundleDefinitions = new LinkedHashSet<BundleDefinition>();
        for (BundleRepository repository : chainedRepositories) {
            Set<? extends BundleDefinition> definitionsFromRepository = repository.findByExportedPackage(packageName, versionRange);
            addAllNonDuplicateBundleDefinitions(bundleDefinitions, definitionsFromRepository);
        }
        return bundleDefinitions;
    }

    /** {@inheritDoc} */
    public Set<? extends BundleDefinition> findByFragmentHost(String bundleSymbolicName, Version version) {
        Set<BundleDefinition> bundleDefinitions = new LinkedHashSet<BundleDefinition>();
        for (BundleRepository repository : chainedRepositories) {
            Set<? extends BundleDefinition> definitionsFromRepository = repository.findByFragmentHost(bundleSymbolicName,
                version);
            addAllNonDuplicateBundleDefinitions(bundleDefinitions, definitionsFromRepository);
        }
        return bundleDefinitions;
    }

    /** {@inheritDoc} */
    public LibraryDefinition findLibrary(String libraryName, VersionRange versionRange) {
        // Same first-hit rule as findBySymbolicName; the result is null when no repository knows
        // the library.
        for (BundleRepository repository : chainedRepositories) {
            LibraryDefinition library = repository.findLibrary(libraryName, versionRange);
            if (library != null) {
                return library;
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    public BundleDefinition addBundle(File location) {
        // Only the first MutableBundleRepository in the array is used, and its result, including
        // null, is returned without trying later mutable repositories; with none present nothing
        // is added and null is returned.
        for (BundleRepository repository : chainedRepositories) {
            if (repository instanceof MutableBundleRepository) {
                return ((MutableBundleRepository) repository).addBundle(location);
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    public LibraryDefinition addLibrary(File location) {
        for (BundleRepository repository : chainedRepositories) {
            if (repository instanceof MutableBundleRepository) {
                return ((MutableBundleRepository) repository).addLibrary(location);
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    public void refresh() {
        // Every repository is refreshed in array order; an exception from one stops the remaining
        // refreshes.
        for (BundleRepository repository : chainedRepositories) {
            repository.refresh();
        }
    }

    /**
     * Merges <code>newDefinitions</code> into <code>existingDefinitions</code>, making sure not to add duplicates to
     * the list. A duplicate bundle is one with the same symbolic name and version as another.
     *
     */
    private void addAllNonDuplicateBundleDefinitions(Set<BundleDefinition> existingDefinitions, Set<? extends BundleDefinition> newDefinitions) {
        // Null or empty results from a repository are tolerated and add nothing.
        if (newDefinitions == null || newDefinitions.isEmpty()) {
            return;
        }

        // When nothing has been collected yet there is nothing to compare against, so the whole
        // batch is added directly.
        if (!existingDefinitions.isEmpty()) {
            for (BundleDefinition newDefinition : newDefinitions) {
                boolean duplicate = false;
                BundleManifest.BundleSymbolicName bundleSymbolicName = newDefinition.getManifest().getBundleSymbolicName();

                // A definition without a symbolic name cannot be matched against others and is
                // always kept.
                if (bundleSymbolicName != null) {
                    Version newDefinitionVersion = getBundleVersion(newDefinition.getManifest());

                    // Example: if A already contributed foo 1.0.0 and B offers foo 1.0 and foo
                    // 2.0.0, B's foo 1.0 equals 1.0.0 as a Version and is skipped, while foo 2.0.0
                    // is added. Each new definition scans the whole set, so the cost grows with
                    // the product of the sizes.
                    for (BundleDefinition existingDefinition : existingDefinitions) {
                        BundleManifest.BundleSymbolicName bsnOfExistingDefinition = existingDefinition.getManifest().getBundleSymbolicName();
                        if (bsnOfExistingDefinition != null && bsnOfExistingDefinition.equals(bundleSymbolicName)) {
                            Version existingDefinitionVersion = getBundleVersion(existingDefinition.getManifest());
                            if (existingDefinitionVersion.equals(newDefinitionVersion)) {
                                duplicate = true;
                                break;
                            }
                        }
                    }
                }

                if (!duplicate) {
                    existingDefinitions.add(newDefinition);
                }
            }
        } else {
            existingDefinitions.addAll(newDefinitions);
        }
    }

    /** Returns the bundle version from the given bundle manifest, defaulting to the empty version. */
    private Version getBundleVersion(BundleManifest manifest) {
        // A missing Bundle-Version maps to the empty version 0.0.0, so two unversioned bundles
        // with the same symbolic name count as duplicates; a malformed string makes the Version
        // constructor throw IllegalArgumentException.
        String versionString = manifest.getBundleVersion();
        if (versionString == null) {
            return Version.emptyVersion;
        }
        return new Version(versionString);
    }

    /** {@inheritDoc} */
    public Set<? extends BundleDefinition> getBundles() {
        // Unlike the find methods, this unions through a HashSet, so order is lost and only equal
        // definitions collapse.
        Set<BundleDefinition> allBundles = new HashSet<BundleDefinition>();
        for (BundleRepository repository : chainedRepositories) {
            allBundles.addAll(repository.getBundles());
        }

        return allBundles;
    }

    /** {@inheritDoc} */
    public Set<? extends LibraryDefinition> getLibraries() {
        Set<LibraryDefinition> allLibraries = new HashSet<LibraryDefinition>();
        for (BundleRepository repository : chainedRepositories) {
            allLibraries.addAll(repository.getLibraries());
        }

        return allLibraries;
    }
}
