/*
 * Wraps a java.util.jar.Manifest as a BundleManifest. The constructor reads each known header from
 * the main attributes, either into a delegate or into an object parsed by the factory. Getters and
 * setters then act only on those fields. toManifest writes every held value back over a copy of
 * the original and removes headers whose value is null. write, toString and isEquivalent all go
 * through toManifest, so edits show up only there. Headers not modelled pass through unchanged.
 */
package com.velrerix.server.osgi.manifest;

import com.velrerix.server.osgi.manifest.StandardExportPackageHeader.StandardPackageExport;
import com.velrerix.server.osgi.manifest.StandardImportPackageHeader.StandardPackageImport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A bundle manifest read from a {@link Manifest}. Structured headers are parsed when the manifest
 * is built and are null when absent; headers this class does not know are kept as they were.
 */
final class StandardBundleManifest implements BundleManifest {

    /**
     * Never modified here, only copied in toManifest, so it keeps supplying the headers this class
     * does not model.
     */
    private final Manifest manifest;

    /**
     * Delegates own their header's value, and each one writes itself back in toManifest.
     */
    private final BundleClassPathDelegate bundleClassPath;

    private final BundleDescriptionDelegate bundleDescription;

    private final BundleDocUrlDelegate bundleDocUrl;

    private final BundleNameDelegate bundleName;

    private final BundleManifestVersionDelegate bundleManifestVersion;

    private final BundleActivationPolicyDelegate bundleActivationPolicy;

    /**
     * Plain text with an empty validity check, so any string set here, including a malformed
     * Bundle-Version, is written out unchecked.
     */
    private final BaseStringHeaderDelegate bundleUpdateLocation;

    private final BaseStringHeaderDelegate bundleVersion;

    private final BaseStringHeaderDelegate manifestVersion;

    private final BaseStringHeaderDelegate moduleScope;

    /**
     * Parsed headers: null means the header is absent and is removed on output.
     */
    private BundleSymbolicName bundleSymbolicName;

    private DynamicImportPackageHeader dynamicImportPackageHeader;

    private ExportPackageHeader exportPackageHeader;

    private FragmentHostHeader fragmentHostHeader;

    private ImportPackageHeader importPackageHeader;

    private RequireBundleHeader requireBundleHeader;

    private ImportLibraryHeader importLibraryHeader;

    private ImportBundleHeader importBundleHeader;

    /**
     * Each structured header is parsed once, here. Getters return that same object, so changes
     * made to it appear in the next toManifest.
     */
    StandardBundleManifest(Manifest manifest, BundleManifestFactory factory) {
        this.manifest = manifest;
        Attributes main = manifest.getMainAttributes();
        this.bundleClassPath = new BundleClassPathDelegate(main);
        this.bundleDescription = new BundleDescriptionDelegate(main);
        this.bundleDocUrl = new BundleDocUrlDelegate(main);
        this.bundleName = new BundleNameDelegate(main);
        this.bundleManifestVersion = new BundleManifestVersionDelegate(main);
        this.bundleActivationPolicy = new BundleActivationPolicyDelegate(main, factory);
        this.bundleUpdateLocation = new BaseStringHeaderDelegate(main, "Bundle-UpdateLocation");
        this.bundleVersion = new BaseStringHeaderDelegate(main, "Bundle-Version");
        this.manifestVersion = new BaseStringHeaderDelegate(main, "Manifest-Version");
        this.moduleScope = new BaseStringHeaderDelegate(main, "Module-Scope");
        String value;
        // Assigning inside the test reads each header only once. A header absent from the manifest
        // leaves its field null.
        if ((value = main.getValue("Bundle-SymbolicName")) != null) {
            this.bundleSymbolicName = factory.parseBundleSymbolicName(value);
        }
        if ((value = main.getValue("DynamicImport-Package")) != null) {
            this.dynamicImportPackageHeader = factory.parseDynamicImportPackageHeader(value);
        }
        if ((value = main.getValue("Export-Package")) != null) {
            this.exportPackageHeader = factory.parseExportPackageHeader(value);
        }
        if ((value = main.getValue("Fragment-Host")) != null) {
            this.fragmentHostHeader = factory.parseFragmentHostHeader(value);
        }
        if ((value = main.getValue("Import-Package")) != null) {
            this.importPackageHeader = factory.parseImportPackageHeader(value);
        }
        if ((value = main.getValue("Require-Bundle")) != null) {
            this.requireBundleHeader = factory.parseRequireBundleHeader(value);
        }
        if ((value = main.getValue("Import-Library")) != null) {
            this.importLibraryHeader = factory.parseImportLibraryHeader(value);
        }
        if ((value = main.getValue("Import-Bundle")) != null) {
            this.importBundleHeader = factory.parseImportBundleHeader(value);
        }
    }

    public List<String> getBundleClassPath() {
        return bundleClassPath.getBundleClassPath();
    }

    public void setBundleClassPath(List<String> bundleClassPath) {
        this.bundleClassPath.setBundleClassPath(bundleClassPath);
    }

    public String getBundleDescription() {
        return bundleDescription.getBundleDescription();
    }

    public void setBundleDescription(String bundleDescription) {
        this.bundleDescription.setBundleDescription(bundleDescription);
    }

    public String getBundleDocUrl() {
        return bundleDocUrl.getBundleDocURL();
    }

    public void setBundleDocUrl(String bundleDocUrl) {
        this.bundleDocUrl.setBundleDocURL(bundleDocUrl);
    }

    public String getBundleName() {
        return bundleName.getBundleName();
    }

    public void setBundleName(String bundleName) {
        this.bundleName.setBundleName(bundleName);
    }

    public BundleSymbolicName getBundleSymbolicName() {
        return bundleSymbolicName;
    }

    public void setBundleSymbolicName(BundleSymbolicName bundleSymbolicName) {
        this.bundleSymbolicName = bundleSymbolicName;
    }

    public String getBundleUpdateLocation() {
        return bundleUpdateLocation.getField();
    }

    public void setBundleUpdateLocation(String updateLocation) {
        this.bundleUpdateLocation.setField(updateLocation);
    }

    /**
     * The raw header text, or null when the manifest has no Bundle-Version.
     */
    public String getBundleVersion() {
        return bundleVersion.getField();
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion.setField(bundleVersion);
    }

    public DynamicImportPackageHeader getDynamicImportPackageHeader() {
        return dynamicImportPackageHeader;
    }

    public void setDynamicImportPackageHeader(DynamicImportPackageHeader dynamicImportPackageHeader) {
        this.dynamicImportPackageHeader = dynamicImportPackageHeader;
    }

    public ExportPackageHeader getExportPackageHeader() {
        return exportPackageHeader;
    }

    public void setExportPackageHeader(ExportPackageHeader exportPackageHeader) {
        this.exportPackageHeader = exportPackageHeader;
    }

    public FragmentHostHeader getFragmentHostHeader() {
        return fragmentHostHeader;
    }

    public void setFragmentHostHeader(FragmentHostHeader fragmentHostHeader) {
        this.fragmentHostHeader = fragmentHostHeader;
    }

    /**
     * Returns the held object itself, which expandPackageLists edits in place.
     */
    public ImportPackageHeader getImportPackageHeader() {
        return importPackageHeader;
    }

    public void setImportPackageHeader(ImportPackageHeader importPackageHeader) {
        this.importPackageHeader = importPackageHeader;
    }

    public RequireBundleHeader getRequireBundleHeader() {
        return requireBundleHeader;
    }

    public void setRequireBundleHeader(RequireBundleHeader requiredBundleHeader) {
        this.requireBundleHeader = requiredBundleHeader;
    }

    public ImportLibraryHeader getImportLibraryHeader() {
        return importLibraryHeader;
    }

    public void setImportLibraryHeader(ImportLibraryHeader importLibraryHeader) {
        this.importLibraryHeader = importLibraryHeader;
    }

    public ImportBundleHeader getImportBundleHeader() {
        return importBundleHeader;
    }

    /**
     * Setting null drops Import-Bundle from the next toManifest output, as the import expander
     * does after merging.
     */
    public void setImportBundleHeader(ImportBundleHeader importBundleHeader) {
        this.importBundleHeader = importBundleHeader;
    }

    public int getBundleManifestVersion() {
        return bundleManifestVersion.getBundleManifestVersion();
    }

    public void setBundleManifestVersion(int version) {
        this.bundleManifestVersion.setBundleManifestVersion(version);
    }

    /**
     * A copy of the manifest read, with every header this class holds written over it.
     */
    public Manifest toManifest() {
        // The read manifest stays untouched, so repeated calls each reflect only the current
        // fields.
        Manifest result = new Manifest(manifest);
        Attributes main = result.getMainAttributes();
        bundleClassPath.write(main);
        bundleDescription.write(main);
        bundleDocUrl.write(main);
        bundleName.write(main);
        bundleManifestVersion.write(main);
        bundleActivationPolicy.write(main);
        bundleUpdateLocation.write(main);
        bundleVersion.write(main);
        manifestVersion.write(main);
        moduleScope.write(main);
        // Structured headers are written as their toString text; a null field removes any header
        // of that name carried over from the read manifest.
        put(main, "Bundle-SymbolicName", bundleSymbolicName);
        put(main, "DynamicImport-Package", dynamicImportPackageHeader);
        put(main, "Export-Package", exportPackageHeader);
        put(main, "Fragment-Host", fragmentHostHeader);
        put(main, "Import-Package", importPackageHeader);
        put(main, "Require-Bundle", requireBundleHeader);
        put(main, "Import-Library", importLibraryHeader);
        put(main, "Import-Bundle", importBundleHeader);
        return result;
    }

    /**
     * Does for objects what BaseStringHeaderDelegate.write does for text: writes the value when
     * present and removes the header when null.
     */
    private static void put(Attributes main, String headerName, Object value) {
        if (value != null) {
            main.putValue(headerName, value.toString());
        } else {
            main.remove(new Attributes.Name(headerName));
        }
    }

    /**
     * Goes through java.util.jar.Manifest, which writes UTF-8 and wraps lines at 72 bytes, so the
     * bytes are decoded as UTF-8.
     */
    public void write(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            toManifest().write(bytes);
            writer.write(bytes.toString("UTF-8"));
            writer.flush();
        } catch (IOException e) {
            // Wrapped unchecked because write declares no checked exception, which also lets
            // toString call it.
            throw new RuntimeException("Unable to write manifest", e);
        }
    }

    /**
     * Compares the generated manifests, so every header counts, modelled or not. Attributes
     * compare as maps, so header order makes no difference.
     */
    public boolean isEquivalent(BundleManifest manifest) {
        return toManifest().equals(manifest.toManifest());
    }

    public void setManifestVersion(String manifestVersion) {
        this.manifestVersion.setField(manifestVersion);
    }

    public String getManifestVersion() {
        return manifestVersion.getField();
    }

    public void setModuleScope(String moduleScope) {
        this.moduleScope.setField(moduleScope);
    }

    public String getModuleScope() {
        return moduleScope.getField();
    }

    /**
     * Splits every Import-Package and Export-Package entry naming several packages into one entry
     * per package.
     */
    public void expandPackageLists() {
        // Replaces each entry with one copyFor result per package name, so an entry naming a and b
        // becomes two entries. The cast requires every entry to be a StandardPackageImport, and
        // any other implementation set through the setter throws ClassCastException.
        if (importPackageHeader != null) {
            List<ImportPackageHeader.PackageImport> expanded = new ArrayList<ImportPackageHeader.PackageImport>();
            for (ImportPackageHeader.PackageImport packageImport : importPackageHeader.getPackageImports()) {
                for (String packageName : packageImport.getPackageNames()) {
                    expanded.add(((StandardPackageImport) packageImport).copyFor(packageName));
                }
            }
            // Package order is kept, and the header's previous entry list is replaced.
            importPackageHeader.setPackageImports(expanded);
        }
        if (exportPackageHeader != null) {
            // Same splitting for exports; entries must be StandardPackageExport instances.
            List<ExportPackageHeader.PackageExport> expanded = new ArrayList<ExportPackageHeader.PackageExport>();
            for (ExportPackageHeader.PackageExport packageExport : exportPackageHeader.getPackageExports()) {
                for (String packageName : packageExport.getPackageNames()) {
                    expanded.add(((StandardPackageExport) packageExport).copyFor(packageName));
                }
            }
            exportPackageHeader.setPackageExports(expanded);
        }
    }

    /**
     * True unless the symbolic name restricts fragment attachment.
     */
    public boolean isFragmentAutoAttach() {
        // A manifest with no symbolic name also counts as auto-attach, and any attachment setting
        // other than ALWAYS gives false.
        return bundleSymbolicName == null
            || bundleSymbolicName.getFragmentAttachment() == BundleSymbolicName.FragmentAttachment.ALWAYS;
    }

    public BundleActivationPolicy getBundleActivationPolicy() {
        return bundleActivationPolicy.getBundleActivationPolicy();
    }

    public void setBundleActivationPolicy(BundleActivationPolicy bundleActivationPolicy) {
        this.bundleActivationPolicy.setBundleActivationPolicy(bundleActivationPolicy);
    }

    @Override
    public String toString() {
        // Renders the whole manifest text, including the unmodelled headers and the 72-byte line
        // wrapping.
        StringWriter writer = new StringWriter();
        write(writer);
        return writer.toString();
    }
}
