/*
 * Holds an Import-Package value as a list of package imports. Each import starts with an empty
 * name list, the attribute map inherited from AbstractImport and MANDATORY resolution, and is
 * filled in place. The factory parses it this way and copyFor copies it the same way. Only the
 * resolution setting is kept among the directives, and toString writes it back only when it is
 * OPTIONAL.
 */
package com.velrerix.server.osgi.manifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Import-Package value: a list of package imports.
 */
final class StandardImportPackageHeader implements BundleManifest.ImportPackageHeader {

    private static final String HEADER_NAME = "Import-Package";

    private List<PackageImport> packageImports;

    StandardImportPackageHeader(List<PackageImport> packageImports) {
        this.packageImports = packageImports;
    }

    public List<PackageImport> getPackageImports() {
        return packageImports;
    }

    public void setPackageImports(List<PackageImport> packageImports) {
        this.packageImports = packageImports;
    }

    public void checkWellFormed() {
        for (PackageImport packageImport : packageImports) {
            packageImport.checkWellFormed();
        }
    }

    @Override
    public String toString() {
        return Clauses.join(packageImports);
    }

    /**
     * One Import-Package entry; its names and attributes may be changed in place.
     */
    static final class StandardPackageImport extends AbstractImport implements PackageImport {

        /**
         * Starts empty and can be filled in place or replaced through the setter; checkWellFormed
         * and toString use whichever list is current.
         */
        private List<String> packageNames = new ArrayList<String>();

        /**
         * MANDATORY unless set, so an import built by hand without a resolution behaves like "p"
         * with no directive.
         */
        private Resolution resolution = Resolution.MANDATORY;

        public List<String> getPackageNames() {
            return packageNames;
        }

        public void setPackageNames(List<String> packageNames) {
            this.packageNames = packageNames;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public Resolution getResolution() {
            return resolution;
        }

        public void setResolution(Resolution resolution) {
            this.resolution = resolution;
        }

        public void checkWellFormed() {
            Clauses.checkNames(HEADER_NAME, packageNames);
        }

        /** A copy of this import for the one given package. */
        StandardPackageImport copyFor(String packageName) {
            StandardPackageImport copy = new StandardPackageImport();
            // The copy has one name, its own copy of the attributes and the same resolution;
            // changing the copy leaves this import unchanged.
            copy.packageNames.add(packageName);
            copy.attributes.putAll(attributes);
            copy.resolution = resolution;
            return copy;
        }

        @Override
        public String toString() {
            // Null directives are passed when resolution is MANDATORY, so the default is never
            // written out.
            return Clauses.clause(packageNames, attributes, resolution == Resolution.OPTIONAL ? Collections.singletonMap(
                RESOLUTION_DIRECTIVE_NAME, RESOLUTION_OPTIONAL) : null);
        }
    }
}
