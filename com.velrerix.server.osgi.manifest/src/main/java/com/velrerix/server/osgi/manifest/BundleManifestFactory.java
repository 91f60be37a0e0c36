/*
 * Builds bundle manifests and their header values. A manifest is created either empty or by
 * reading manifest text from a Reader. For most headers there is a parse method that turns one raw
 * header string into its typed form, and create methods that assemble a header from a list of
 * entries or start an entry from a name. The manifest delegates in this package call the parse
 * methods with the raw header value when the header is present.
 */
package com.velrerix.server.osgi.manifest;

import java.io.Reader;
import java.util.List;

public interface BundleManifestFactory {

    /**
     * Reads manifest text from the given reader and returns its typed view.
     */
    BundleManifest createBundleManifest(Reader reader);
    
    BundleManifest createBundleManifest();
    
    String[] isParseClean();
    
    // -- create methods -----------------------------------------------------
    
    // DynamicImportPackage methods 
    BundleManifest.DynamicImportPackageHeader parseDynamicImportPackageHeader(String s);
    
    /**
     * Header create methods wrap entries the caller has already built, so a header is made by
     * creating entries first and then passing them in a list.
     */
    BundleManifest.DynamicImportPackageHeader
    createDynamicImportPackageHeader(List<BundleManifest.DynamicImportPackageHeader.DynamicPackageImport> dynamicPackageImports);
    
    /**
     * Entry create methods take no arguments or just one name, and the caller fills in the rest
     * through the entry's setters or maps.
     */
    BundleManifest.DynamicImportPackageHeader.DynamicPackageImport createDynamicPackageImport();
    
    // ExportPackage methods    
    BundleManifest.ExportPackageHeader parseExportPackageHeader(String s);
    
    BundleManifest.ExportPackageHeader createExportPackageHeader(List<BundleManifest.ExportPackageHeader.PackageExport> packageExports);
    
    BundleManifest.ExportPackageHeader.PackageExport createPackageExport();
    
    // FragmentHost methods
    BundleManifest.FragmentHostHeader parseFragmentHostHeader(String s);

    // ImportPackage methods    
    BundleManifest.ImportPackageHeader parseImportPackageHeader(String s);
    
    BundleManifest.ImportPackageHeader createImportPackageHeader(List<BundleManifest.ImportPackageHeader.PackageImport> packageImports);

    // ImportBundle methods
    BundleManifest.ImportBundleHeader createImportBundleHeader(List<BundleManifest.ImportBundleHeader.BundleImport> importedBundles);

    // ImportPackage methods
    BundleManifest.ImportPackageHeader.PackageImport createPackageImport();
      
    // Create method
    BundleManifest.RequireBundleHeader.RequireBundle createRequireBundle(String bundleSymbolicName);
    
    // RequireBundle methods
    BundleManifest.RequireBundleHeader parseRequireBundleHeader(String s);
    
    // Import header methods
    BundleManifest.ImportLibraryHeader parseImportLibraryHeader(String s);
    
    /**
     * Import-Bundle can be both parsed here and built from a list through
     * createImportBundleHeader.
     */
    BundleManifest.ImportBundleHeader parseImportBundleHeader(String s);

    // LibraryImport create method
    BundleManifest.ImportLibraryHeader.LibraryImport createLibraryImport(String libraryName);
    
    // BundleSymbolicName methods
    BundleManifest.BundleSymbolicName parseBundleSymbolicName(String s);
    
    /**
     * Builds a symbolic name from the name alone, as the counterpart to parseBundleSymbolicName
     * for callers who have no header text.
     */
    BundleManifest.BundleSymbolicName createBundleSymbolicName(String symbolicName);
    
    // BundleActivationPolicy header methods
    BundleManifest.BundleActivationPolicy parseBundleActivationPolicy(String s);
    
    // BundleImport create method
    BundleManifest.ImportBundleHeader.BundleImport createBundleImport(String name);
}
