/*
 * Holds an Import-Bundle value as a replaceable list of bundle imports; checking well-formedness
 * and writing text both go to each entry in order.
 */
package com.velrerix.server.osgi.manifest;

import java.util.List;

/**
 * Import-Bundle value: a list of bundle imports (see StandardBundleImport).
 */
final class StandardImportBundleHeader implements BundleManifest.ImportBundleHeader {

    private List<BundleImport> importedBundles;

    StandardImportBundleHeader(List<BundleImport> importedBundles) {
        this.importedBundles = importedBundles;
    }

    public List<BundleImport> getImportedBundles() {
        return importedBundles;
    }

    public void setImportedBundles(List<BundleImport> importedBundles) {
        this.importedBundles = importedBundles;
    }

    public void checkWellFormed() {
        for (BundleImport bundleImport : importedBundles) {
            bundleImport.checkWellFormed();
        }
    }

    @Override
    public String toString() {
        // Entries are joined in list order, so the output follows the order of parsing or
        // insertion.
        return Clauses.join(importedBundles);
    }
}
