/*
 * Holds an Export-Package value as a list of package exports. Each export keeps its names,
 * directives and attributes by reference. It derives its version from the attributes, and its
 * uses, mandatory, include and exclude lists from the directives, each time they are asked for.
 * checkWellFormed checks the names and makes sure the version parses, turning a version error into
 * a FatalParseException.
 */
package com.velrerix.server.osgi.manifest;

import com.velrerix.server.osgi.manifest.parse.FatalParseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * Export-Package value: a list of package exports.
 */
final class StandardExportPackageHeader implements BundleManifest.ExportPackageHeader {

    private static final String HEADER_NAME = "Export-Package";

    private List<PackageExport> packageExports;

    StandardExportPackageHeader(List<PackageExport> packageExports) {
        this.packageExports = packageExports;
    }

    public List<PackageExport> getPackageExports() {
        return packageExports;
    }

    public void setPackageExports(List<PackageExport> packageExports) {
        this.packageExports = packageExports;
    }

    public void checkWellFormed() {
        for (PackageExport packageExport : packageExports) {
            packageExport.checkWellFormed();
        }
    }

    @Override
    public String toString() {
        return Clauses.join(packageExports);
    }

    /**
     * One Export-Package entry. The version comes from the version attribute, or else the
     * specification-version attribute, and is 0.0.0 when neither is given.
     */
    static final class StandardPackageExport implements PackageExport {

        private final List<String> packageNames;

        private final Map<String, String> attributes;

        private final Map<String, String> directives;

        StandardPackageExport(List<String> packageNames, Map<String, String> directives, Map<String, String> attributes) {
            this.packageNames = packageNames;
            this.directives = directives;
            this.attributes = attributes;
        }

        public List<String> getPackageNames() {
            return packageNames;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        /**
         * Example: {version=" 1.2 "} is trimmed to "1.2" and parsed as 1.2.0.
         * specification-version is read only when version is absent. Bad text makes the Version
         * constructor throw IllegalArgumentException.
         */
        public Version getVersion() {
            String version = attributes.get("version");
            if (version == null) {
                version = attributes.get("specification-version");
            }
            return version == null ? Version.emptyVersion : new Version(version.trim());
        }

        public List<String> getUses() {
            // Each of these list getters reads a directive's raw text and passes it to
            // Clauses.split at call time, so later directive edits are seen.
            return Clauses.split(directives.get("uses"));
        }

        public List<String> getMandatory() {
            return Clauses.split(directives.get("mandatory"));
        }

        public List<String> getInclude() {
            return Clauses.split(directives.get("include"));
        }

        public List<String> getExclude() {
            return Clauses.split(directives.get("exclude"));
        }

        public void checkWellFormed() {
            Clauses.checkNames(HEADER_NAME, packageNames);
            try {
                // Called only to force the version to parse; the value itself is not used.
                getVersion();
            } catch (IllegalArgumentException e) {
                throw new FatalParseException(HEADER_NAME + " version of " + packageNames + " does not parse: " + e.getMessage());
            }
        }

        /** A copy of this export for the one given package. */
        StandardPackageExport copyFor(String packageName) {
            // The copy gets its own name list and its own copies of both maps, so edits to the
            // copy leave this export unchanged.
            List<String> names = new ArrayList<String>();
            names.add(packageName);
            return new StandardPackageExport(names, new LinkedHashMap<String, String>(directives), new LinkedHashMap<String, String>(attributes));
        }

        @Override
        public String toString() {
            return Clauses.clause(packageNames, attributes, directives);
        }
    }
}
