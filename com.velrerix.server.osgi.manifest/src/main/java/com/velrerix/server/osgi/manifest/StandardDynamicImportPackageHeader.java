/*
 * Holds a DynamicImport-Package value as a list of entries. Each entry keeps a list of package
 * name patterns and an attribute map. checkWellFormed passes every entry's names to
 * Clauses.checkNames, and toString joins the entries' clauses. The list and the maps are held by
 * reference and can be changed in place or replaced through the setter.
 */
package com.velrerix.server.osgi.manifest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DynamicImport-Package value: a list of entries of package name patterns.
 */
final class StandardDynamicImportPackageHeader implements BundleManifest.DynamicImportPackageHeader {

    private static final String HEADER_NAME = "DynamicImport-Package";

    /**
     * Not final: the setter may swap in a new list, and checkWellFormed and toString always use
     * the current one.
     */
    private List<DynamicPackageImport> dynamicPackageImports;

    StandardDynamicImportPackageHeader(List<DynamicPackageImport> dynamicPackageImports) {
        this.dynamicPackageImports = dynamicPackageImports;
    }

    public List<DynamicPackageImport> getDynamicPackageImports() {
        return dynamicPackageImports;
    }

    public void setDynamicPackageImports(List<DynamicPackageImport> dynamicPackageImports) {
        this.dynamicPackageImports = dynamicPackageImports;
    }

    public void checkWellFormed() {
        for (DynamicPackageImport dynamicPackageImport : dynamicPackageImports) {
            dynamicPackageImport.checkWellFormed();
        }
    }

    @Override
    public String toString() {
        return Clauses.join(dynamicPackageImports);
    }

    /**
     * Keeps no directives; any directive in the parsed text was dropped by the factory and is not
     * written back.
     */
    static final class StandardDynamicPackageImport implements DynamicPackageImport {

        private final List<String> wildcardPackageNames;

        private final Map<String, String> attributes;

        StandardDynamicPackageImport(List<String> wildcardPackageNames, Map<String, String> attributes) {
            this.wildcardPackageNames = wildcardPackageNames;
            this.attributes = attributes;
        }

        StandardDynamicPackageImport() {
            // Fresh mutable collections, so callers can add patterns and attributes after creating
            // an empty entry.
            this(new ArrayList<String>(), new LinkedHashMap<String, String>());
        }

        public List<String> getWildcardPackageNames() {
            return wildcardPackageNames;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public void checkWellFormed() {
            Clauses.checkNames(HEADER_NAME, wildcardPackageNames);
        }

        @Override
        public String toString() {
            // Null is passed because dynamic imports hold no directives.
            return Clauses.clause(wildcardPackageNames, attributes, null);
        }
    }
}
