/*
 * Rewrites each manifest's Import-Bundle header into Import-Package entries, so only package
 * imports are left to resolve. For every imported bundle, findProvider looks among the manifests
 * being expanded, then the installed bundles, then the repository. Each package the provider
 * exports becomes an import pinned to exactly the exported version, unless the manifest already
 * imports that package. A package offered by two different imported bundles raises
 * ImportMergeException, and a missing mandatory bundle raises
 * UnableToSatisfyDependenciesException. The manifests are changed in place: the merged header
 * replaces Import-Package and Import-Bundle is cleared.
 */
package com.velrerix.server.osgi.framework.equinox;

import com.velrerix.server.osgi.framework.ImportExpander;
import com.velrerix.server.osgi.framework.ImportMergeException;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifest.ExportPackageHeader.PackageExport;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportBundleHeader.BundleImport;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportPackageHeader.PackageImport;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.osgi.manifest.StandardBundleManifestFactory;
import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.repository.BundleRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * {@link ImportExpander} over the installed bundles and the repository.
 */
final class StandardImportExpander implements ImportExpander {

    /**
     * Creates the derived package imports and the replacement Import-Package header.
     */
    private final BundleManifestFactory bundleManifestFactory = new StandardBundleManifestFactory();

    private final BundleContext bundleContext;

    private final BundleRepository repository;

    /**
     * The context is read for the bundles already installed, and the repository for bundles not
     * yet installed; findProvider is the only user of either.
     */
    StandardImportExpander(BundleContext bundleContext, BundleRepository repository) {
        this.bundleContext = bundleContext;
        this.repository = repository;
    }

    /**
     * Manifests are rewritten one by one, so if a later manifest throws, the earlier ones in the
     * list have already been changed.
     */
    public void expandImports(List<BundleManifest> manifests) throws ImportMergeException, UnableToSatisfyDependenciesException {
        for (BundleManifest manifest : manifests) {
            // A manifest without Import-Bundle keeps its Import-Package exactly as it was.
            if (manifest.getImportBundleHeader() == null) {
                continue;
            }
            List<PackageImport> imports = new ArrayList<PackageImport>();
            // Holds the names already imported, so explicit imports take precedence over derived
            // ones and no package is added twice.
            Set<String> importedPackages = new HashSet<String>();
            if (manifest.getImportPackageHeader() != null) {
                imports.addAll(manifest.getImportPackageHeader().getPackageImports());
                for (PackageImport packageImport : imports) {
                    importedPackages.addAll(packageImport.getPackageNames());
                }
            }
            // Maps each exported package to the symbolic name of the bundle it came from. Because
            // the key is the bundle's name, importing the same bundle twice is not a conflict, but
            // two different bundles exporting one package are.
            Map<String, String> sources = new HashMap<String, String>();
            for (BundleImport bundleImport : manifest.getImportBundleHeader().getImportedBundles()) {
                String name = bundleImport.getBundleSymbolicName();
                // The version range text is parsed again for each import. For the first two
                // sources, the first match in list order wins, not the highest version.
                BundleManifest provider = findProvider(name, new VersionRange(bundleImport.getVersionRange()), manifests);
                if (provider == null) {
                    // An optional bundle that cannot be found contributes nothing; a mandatory one
                    // fails the whole expansion.
                    if (bundleImport.getResolution() == BundleImport.Resolution.OPTIONAL) {
                        continue;
                    }
                    throw new UnableToSatisfyDependenciesException("Unable to find bundle '" + name + "' in version range '"
                        + bundleImport.getVersionRange() + "' that bundle '" + manifest.getBundleSymbolicName().getSymbolicName() + "' imports");
                }
                // A provider that exports nothing counts as satisfied but adds no imports.
                if (provider.getExportPackageHeader() == null) {
                    continue;
                }
                for (PackageExport packageExport : provider.getExportPackageHeader().getPackageExports()) {
                    for (String packageName : packageExport.getPackageNames()) {
                        // The source is recorded before the already-imported check, so a clash is
                        // reported even for a package the manifest imports explicitly.
                        String other = sources.put(packageName, name);
                        if (other != null && !other.equals(name)) {
                            throw new ImportMergeException(packageName, Arrays.asList(other, name));
                        }
                        if (importedPackages.add(packageName)) {
                            PackageImport packageImport = this.bundleManifestFactory.createPackageImport();
                            packageImport.getPackageNames().add(packageName);
                            // Pins the import to one version: an export at 1.5 gives the version
                            // attribute [1.5,1.5].
                            packageImport.getAttributes().put("version", "[" + packageExport.getVersion() + "," + packageExport.getVersion() + "]");
                            // Packages taken from an optional bundle are imported optionally as
                            // well.
                            if (bundleImport.getResolution() == BundleImport.Resolution.OPTIONAL) {
                                packageImport.setResolution(PackageImport.Resolution.OPTIONAL);
                            }
                            imports.add(packageImport);
                        }
                    }
                }
            }
            // The header is rebuilt even when nothing was added. Import-Bundle is removed so that
            // a later call passes over this manifest.
            manifest.setImportPackageHeader(this.bundleManifestFactory.createImportPackageHeader(imports));
            manifest.setImportBundleHeader(null);
        }
    }

    /**
     * Returns the first match from three sources in turn, or null when none matches. The manifests
     * being expanded come first, so bundles installed together can satisfy each other. Installed
     * bundles come next, turned into manifests from their headers. The repository is searched
     * last.
     */
    private BundleManifest findProvider(String symbolicName, VersionRange range, List<BundleManifest> manifests) {
        for (BundleManifest manifest : manifests) {
            // Manifests without a symbolic name are skipped, and Version.parseVersion reads a null
            // Bundle-Version as 0.0.0.
            if (manifest.getBundleSymbolicName() != null && symbolicName.equals(manifest.getBundleSymbolicName().getSymbolicName())
                && range.includes(Version.parseVersion(manifest.getBundleVersion()))) {
                return manifest;
            }
        }
        for (Bundle bundle : this.bundleContext.getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName()) && range.includes(bundle.getVersion())) {
                return StandardBundleInstaller.toManifest(bundle.getHeaders());
            }
        }
        BundleDefinition definition = this.repository.findBySymbolicName(symbolicName, range);
        return definition == null ? null : definition.getManifest();
    }
}
