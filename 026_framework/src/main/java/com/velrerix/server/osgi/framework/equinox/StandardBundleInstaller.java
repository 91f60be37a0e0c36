package com.velrerix.server.osgi.framework.equinox;

import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifest.ExportPackageHeader.PackageExport;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportPackageHeader.PackageImport;
import com.velrerix.server.osgi.manifest.BundleManifest.RequireBundleHeader.RequireBundle;
import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.repository.BundleRepository;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Installs bundles found in the repository by symbolic name, together with the repository bundles that their
 * mandatory Import-Package, Require-Bundle and Fragment-Host entries need, transitively. What the framework already
 * provides is not installed again.
 */
final class StandardBundleInstaller implements BundleInstaller {

    private static final String BUNDLE_VERSION_ATTRIBUTE = "bundle-version";

    private static final String VERSION_ATTRIBUTE = "version";

    private final BundleContext bundleContext;

    private final BundleRepository repository;

    StandardBundleInstaller(BundleContext bundleContext, BundleRepository repository) {
        this.bundleContext = bundleContext;
        this.repository = repository;
    }

    public Bundle installBundle(String symbolicName) throws BundleException, UnableToSatisfyDependenciesException {
        return installBundle(symbolicName, new VersionRange(""), true);
    }

    public Bundle installBundle(String symbolicName, boolean start) throws BundleException, UnableToSatisfyDependenciesException {
        return installBundle(symbolicName, new VersionRange(""), start);
    }

    public Bundle installBundle(String symbolicName, VersionRange versionRange) throws BundleException,
        UnableToSatisfyDependenciesException {
        return installBundle(symbolicName, versionRange, true);
    }

    public void satisfyConstraints(Bundle[] bundles) throws UnableToSatisfyDependenciesException {
        List<BundleDefinition> needed = new ArrayList<BundleDefinition>();
        for (Bundle bundle : bundles) {
            addProviders(bundle.getSymbolicName(), ManifestHeaders.fromBundle(bundle), needed);
        }
        try {
            installAll(needed);
        } catch (BundleException e) {
            throw new UnableToSatisfyDependenciesException("Unable to install the bundles that " + names(bundles) + " need", e);
        }
        if (!getPackageAdmin().resolveBundles(bundles)) {
            throw new UnableToSatisfyDependenciesException("Unable to resolve " + names(bundles));
        }
    }

    private Bundle installBundle(String symbolicName, VersionRange versionRange, boolean start) throws BundleException,
        UnableToSatisfyDependenciesException {
        Bundle bundle = findInstalledBundle(symbolicName, versionRange);
        if (bundle == null) {
            BundleDefinition definition = this.repository.findBySymbolicName(symbolicName, versionRange);
            if (definition == null) {
                throw new UnableToSatisfyDependenciesException("Unable to find bundle '" + symbolicName + "' in the repository");
            }
            List<BundleDefinition> needed = new ArrayList<BundleDefinition>();
            needed.add(definition);
            bundle = installAll(needed).get(0);
        }
        if (start) {
            bundle.start();
        }
        return bundle;
    }

    /**
     * Adds, to the end of <code>needed</code>, the repository bundles that the definitions in it need, and installs
     * them all.
     */
    private List<Bundle> installAll(List<BundleDefinition> needed) throws BundleException, UnableToSatisfyDependenciesException {
        for (int i = 0; i < needed.size(); i++) {
            BundleManifest manifest = needed.get(i).getManifest();
            addProviders(manifest.getBundleSymbolicName().getSymbolicName(), ManifestHeaders.fromManifest(manifest), needed);
        }
        List<Bundle> installed = new ArrayList<Bundle>();
        for (BundleDefinition definition : needed) {
            installed.add(this.bundleContext.installBundle("reference:" + definition.getLocation().toURI()));
        }
        return installed;
    }

    private void addProviders(String symbolicName, ManifestHeaders headers, List<BundleDefinition> needed)
        throws UnableToSatisfyDependenciesException {
        for (PackageImport packageImport : headers.packageImports) {
            if (packageImport.getResolution() == PackageImport.Resolution.OPTIONAL) {
                continue;
            }
            VersionRange range = versionRange(packageImport.getAttributes().get(VERSION_ATTRIBUTE));
            for (String packageName : packageImport.getPackageNames()) {
                if (!headers.exports(packageName) && !isPackageProvided(packageName, range, needed)) {
                    Set<? extends BundleDefinition> providers = this.repository.findByExportedPackage(packageName, range);
                    if (providers.isEmpty()) {
                        throw new UnableToSatisfyDependenciesException("Unable to satisfy dependencies of bundle '" + symbolicName
                            + "': no bundle in the repository exports package '" + packageName + "' in version range '" + range + "'");
                    }
                    needed.add(providers.iterator().next());
                }
            }
        }
        for (RequireBundle requireBundle : headers.requiredBundles) {
            if (requireBundle.getResolution() == RequireBundle.Resolution.MANDATORY) {
                addBundle(symbolicName, requireBundle.getBundleSymbolicName(), requireBundle.getAttributes(), needed);
            }
        }
        if (headers.fragmentHost != null) {
            addBundle(symbolicName, headers.fragmentHost.getBundleSymbolicName(), headers.fragmentHost.getAttributes(), needed);
        }
    }

    private void addBundle(String symbolicName, String requiredName, java.util.Map<String, String> attributes,
        List<BundleDefinition> needed) throws UnableToSatisfyDependenciesException {
        VersionRange range = versionRange(attributes.get(BUNDLE_VERSION_ATTRIBUTE));
        if (Constants.SYSTEM_BUNDLE_SYMBOLICNAME.equals(requiredName) || findInstalledBundle(requiredName, range) != null) {
            return;
        }
        for (BundleDefinition definition : needed) {
            BundleManifest manifest = definition.getManifest();
            if (requiredName.equals(manifest.getBundleSymbolicName().getSymbolicName()) && range.includes(version(manifest))) {
                return;
            }
        }
        BundleDefinition definition = this.repository.findBySymbolicName(requiredName, range);
        if (definition == null) {
            throw new UnableToSatisfyDependenciesException("Unable to satisfy dependencies of bundle '" + symbolicName
                + "': no bundle '" + requiredName + "' in version range '" + range + "' in the repository");
        }
        needed.add(definition);
    }

    private boolean isPackageProvided(String packageName, VersionRange range, List<BundleDefinition> needed) {
        ExportedPackage[] exportedPackages = getPackageAdmin().getExportedPackages(packageName);
        if (exportedPackages != null) {
            for (ExportedPackage exportedPackage : exportedPackages) {
                if (range.includes(exportedPackage.getVersion())) {
                    return true;
                }
            }
        }
        for (Bundle bundle : this.bundleContext.getBundles()) {
            if (bundle.getState() == Bundle.INSTALLED && ManifestHeaders.fromBundle(bundle).exports(packageName, range)) {
                return true;
            }
        }
        for (BundleDefinition definition : needed) {
            if (ManifestHeaders.fromManifest(definition.getManifest()).exports(packageName, range)) {
                return true;
            }
        }
        return false;
    }

    private Bundle findInstalledBundle(String symbolicName, VersionRange range) {
        for (Bundle bundle : this.bundleContext.getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName()) && range.includes(bundle.getVersion())) {
                return bundle;
            }
        }
        return null;
    }

    private PackageAdmin getPackageAdmin() {
        ServiceReference reference = this.bundleContext.getServiceReference(PackageAdmin.class.getName());
        return (PackageAdmin) this.bundleContext.getService(reference);
    }

    private static VersionRange versionRange(String range) {
        return new VersionRange(range == null ? "" : range);
    }

    private static Version version(BundleManifest manifest) {
        return Version.parseVersion(manifest.getBundleVersion());
    }

    private static String names(Bundle[] bundles) {
        StringBuilder names = new StringBuilder();
        for (Bundle bundle : bundles) {
            names.append(names.length() == 0 ? "" : ", ").append('\'').append(bundle.getSymbolicName()).append('\'');
        }
        return names.toString();
    }
}
