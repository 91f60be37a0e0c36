/*
 * Builds a list of repository definitions to install, starting from one or more bundles. Each
 * definition's import, require and host entries are checked against its own exports, the
 * framework's exports, installed bundles and the list itself. Any gap is filled by appending a
 * repository match, and appended entries are checked in turn. Only once the whole list is built
 * are its entries installed by reference to their repository location; satisfyConstraints then
 * resolves the given bundles through PackageAdmin.
 */
package com.velrerix.server.osgi.framework.equinox;

import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.ImportExpander;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifest.ExportPackageHeader.PackageExport;
import com.velrerix.server.osgi.manifest.BundleManifest.ImportPackageHeader.PackageImport;
import com.velrerix.server.osgi.manifest.BundleManifest.RequireBundleHeader.RequireBundle;
import com.velrerix.server.osgi.manifest.StandardBundleManifestFactory;
import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.repository.BundleRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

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

    private static final VersionRange ANY_VERSION = new VersionRange("");

    private final BundleContext bundleContext;

    private final BundleRepository repository;

    private final PackageAdmin packageAdmin;

    private final ImportExpander importExpander;

    StandardBundleInstaller(BundleContext bundleContext, BundleRepository repository) {
        this.bundleContext = bundleContext;
        this.repository = repository;
        this.importExpander = new StandardImportExpander(bundleContext, repository);
        // PackageAdmin must already be registered when the installer is built, because the
        // reference is fetched only here.
        ServiceReference reference = bundleContext.getServiceReference(PackageAdmin.class.getName());
        this.packageAdmin = (PackageAdmin) bundleContext.getService(reference);
    }

    public Bundle installBundle(String symbolicName) throws BundleException, UnableToSatisfyDependenciesException {
        return installBundle(symbolicName, ANY_VERSION, true);
    }

    public Bundle installBundle(String symbolicName, boolean satisfy) throws BundleException, UnableToSatisfyDependenciesException {
        return installBundle(symbolicName, ANY_VERSION, satisfy);
    }

    public Bundle installBundle(String symbolicName, VersionRange versionRange) throws BundleException,
        UnableToSatisfyDependenciesException {
        return installBundle(symbolicName, versionRange, true);
    }

    public ImportExpander getImportExpander() {
        return this.importExpander;
    }

    /**
     * Gathers the needs of all given bundles into one list first, so a provider wanted by two of
     * them is added once. It then installs that list and its own needs, and resolves the given
     * bundles. An install failure is rethrown as UnableToSatisfyDependenciesException, as is a
     * resolve that returns false.
     */
    public void satisfyConstraints(Bundle[] bundles) throws UnableToSatisfyDependenciesException {
        List<BundleDefinition> needed = new ArrayList<BundleDefinition>();
        for (Bundle bundle : bundles) {
            addProviders(toManifest(bundle.getHeaders()), needed);
        }
        try {
            installAll(needed);
        } catch (BundleException e) {
            throw new UnableToSatisfyDependenciesException("Unable to install the bundles that " + names(bundles) + " need", e);
        }
        // resolveBundles returns false when any given bundle stays unresolved.
        if (!this.packageAdmin.resolveBundles(bundles)) {
            throw new UnableToSatisfyDependenciesException("Unable to resolve " + names(bundles));
        }
    }

    /**
     * An installed bundle matching name and range is returned as is, with nothing installed and no
     * dependency check. Otherwise the repository match is installed alone when satisfy is false,
     * or placed at the head of the needed list, so index 0 of the installed list is the requested
     * bundle.
     */
    private Bundle installBundle(String symbolicName, VersionRange versionRange, boolean satisfy) throws BundleException,
        UnableToSatisfyDependenciesException {
        Bundle bundle = findInstalledBundle(symbolicName, versionRange);
        if (bundle == null) {
            BundleDefinition definition = this.repository.findBySymbolicName(symbolicName, versionRange);
            if (definition == null) {
                throw new UnableToSatisfyDependenciesException("Unable to find bundle '" + symbolicName + "' in the repository");
            }
            if (!satisfy) {
                return install(definition);
            }
            List<BundleDefinition> needed = new ArrayList<BundleDefinition>();
            needed.add(definition);
            bundle = installAll(needed).get(0);
        }
        return bundle;
    }

    /**
     * Adds to <code>needed</code> the repository bundles its definitions need, as it goes, and installs them all.
     */
    private List<Bundle> installAll(List<BundleDefinition> needed) throws BundleException, UnableToSatisfyDependenciesException {
        // The indexed loop reads size() on each pass, so definitions that addProviders appends are
        // examined too; an enhanced for over the ArrayList would throw
        // ConcurrentModificationException. Example: A imports a package only B exports, and B
        // requires C. The list grows to [A, B] at i=0 and to [A, B, C] at i=1.
        for (int i = 0; i < needed.size(); i++) {
            addProviders(needed.get(i).getManifest(), needed);
        }
        List<Bundle> installed = new ArrayList<Bundle>();
        // Installs in list order, requested bundle first. A failure part way leaves the earlier
        // bundles installed.
        for (BundleDefinition definition : needed) {
            installed.add(install(definition));
        }
        return installed;
    }

    private Bundle install(BundleDefinition definition) throws BundleException {
        // The reference: prefix makes Equinox use the bundle in place at its repository location
        // rather than copying it.
        return this.bundleContext.installBundle("reference:" + definition.getLocation().toURI());
    }

    /**
     * Every Import-Package clause is followed, Require-Bundle only when mandatory, and a
     * fragment's host always; each header may be absent.
     */
    private void addProviders(BundleManifest manifest, List<BundleDefinition> needed) throws UnableToSatisfyDependenciesException {
        String symbolicName = manifest.getBundleSymbolicName().getSymbolicName();
        if (manifest.getImportPackageHeader() != null) {
            for (PackageImport packageImport : manifest.getImportPackageHeader().getPackageImports()) {
                // An optional import is satisfied too when the repository has a provider for it.
                boolean mandatory = packageImport.getResolution() == PackageImport.Resolution.MANDATORY;
                VersionRange range = new VersionRange(packageImport.getAttributes().get(Constants.VERSION_ATTRIBUTE));
                for (String packageName : packageImport.getPackageNames()) {
                    // Every package name in one clause shares that clause's range and resolution.
                    addPackageProvider(symbolicName, manifest, packageName, range, mandatory, needed);
                }
            }
        }
        if (manifest.getRequireBundleHeader() != null) {
            for (RequireBundle requireBundle : manifest.getRequireBundleHeader().getRequiredBundles()) {
                if (requireBundle.getResolution() == RequireBundle.Resolution.MANDATORY) {
                    addBundle(symbolicName, requireBundle.getBundleSymbolicName(), requireBundle.getAttributes(), needed);
                }
            }
        }
        if (manifest.getFragmentHostHeader() != null) {
            addBundle(symbolicName, manifest.getFragmentHostHeader().getBundleSymbolicName(),
                manifest.getFragmentHostHeader().getAttributes(), needed);
        }
    }

    private void addPackageProvider(String symbolicName, BundleManifest manifest, String packageName, VersionRange range,
        boolean mandatory, List<BundleDefinition> needed) throws UnableToSatisfyDependenciesException {
        // Nothing is added when the importing bundle itself exports the package in range, or
        // something already provides it. This keeps a bundle that imports what it exports from
        // pulling in another provider.
        if (exports(manifest, packageName, range) || isPackageProvided(packageName, range, needed)) {
            return;
        }
        // When several repository bundles qualify, the first one the returned set's iterator
        // yields is taken.
        Set<? extends BundleDefinition> providers = this.repository.findByExportedPackage(packageName, range);
        if (providers.isEmpty()) {
            if (!mandatory) {
                return;
            }
            throw new UnableToSatisfyDependenciesException("Unable to satisfy dependencies of bundle '" + symbolicName
                + "': no bundle in the repository exports package '" + packageName + "' in version range '" + range + "'");
        }
        needed.add(providers.iterator().next());
    }

    private void addBundle(String symbolicName, String requiredName, Map<String, String> attributes, List<BundleDefinition> needed)
        throws UnableToSatisfyDependenciesException {
        // Require-Bundle and Fragment-Host carry their range in bundle-version, not version.
        VersionRange range = new VersionRange(attributes.get(Constants.BUNDLE_VERSION_ATTRIBUTE));
        // The system bundle is always present, so a requirement on it needs no lookup.
        if (Constants.SYSTEM_BUNDLE_SYMBOLICNAME.equals(requiredName) || findInstalledBundle(requiredName, range) != null) {
            return;
        }
        // Matches pending definitions by name and version, so the same requirement from two
        // bundles adds one definition.
        for (BundleDefinition definition : needed) {
            BundleManifest manifest = definition.getManifest();
            if (requiredName.equals(manifest.getBundleSymbolicName().getSymbolicName())
                && range.includes(Version.parseVersion(manifest.getBundleVersion()))) {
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

    /** Whether a resolved bundle, an installed bundle or a bundle about to be installed exports the package. */
    private boolean isPackageProvided(String packageName, VersionRange range, List<BundleDefinition> needed) {
        // PackageAdmin returns null, not an empty array, when no resolved bundle exports the
        // package. It knows only resolved exports, which is why INSTALLED bundles are scanned
        // next.
        ExportedPackage[] exportedPackages = this.packageAdmin.getExportedPackages(packageName);
        if (exportedPackages != null) {
            for (ExportedPackage exportedPackage : exportedPackages) {
                if (range.includes(exportedPackage.getVersion())) {
                    return true;
                }
            }
        }
        for (Bundle bundle : this.bundleContext.getBundles()) {
            if (bundle.getState() == Bundle.INSTALLED && exports(toManifest(bundle.getHeaders()), packageName, range)) {
                return true;
            }
        }
        for (BundleDefinition definition : needed) {
            if (exports(definition.getManifest(), packageName, range)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One export clause can list several packages sharing one version; a match needs the name
     * among them and that version in range.
     */
    private static boolean exports(BundleManifest manifest, String packageName, VersionRange range) {
        if (manifest.getExportPackageHeader() != null) {
            for (PackageExport packageExport : manifest.getExportPackageHeader().getPackageExports()) {
                if (packageExport.getPackageNames().contains(packageName) && range.includes(packageExport.getVersion())) {
                    return true;
                }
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

    /** An installed bundle's headers as a manifest. */
    static BundleManifest toManifest(Dictionary<?, ?> headers) {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // Manifest.write requires Manifest-Version to be set first.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Enumeration<?> keys = headers.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            // putValue rejects a header name that is not a valid manifest attribute name with
            // IllegalArgumentException.
            attributes.putValue(key.toString(), headers.get(key).toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            manifest.write(out);
            // Going through manifest text lets the same factory that reads repository manifests
            // parse installed bundles' headers.
            return new StandardBundleManifestFactory().createBundleManifest(new StringReader(out.toString("UTF-8")));
        } catch (IOException e) {
            // Any IOException from writing or parsing is rethrown unchecked, so callers need not
            // declare it.
            throw new IllegalStateException(e);
        }
    }

    private static String names(Bundle[] bundles) {
        StringBuilder names = new StringBuilder();
        for (Bundle bundle : bundles) {
            // Example: bundles a and b give 'a', 'b'; the first entry has no leading comma because
            // the builder is still empty.
            names.append(names.length() == 0 ? "'" : ", '").append(bundle.getSymbolicName()).append('\'');
        }
        return names.toString();
    }
}
