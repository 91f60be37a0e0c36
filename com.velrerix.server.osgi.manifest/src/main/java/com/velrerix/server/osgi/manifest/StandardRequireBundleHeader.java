/*
 * Holds a Require-Bundle value as one entry per required bundle. Each entry keeps its symbolic
 * name, an attribute map held by reference, and resolution and visibility as enums read from the
 * directives when it is built. Any other directive is dropped. checkWellFormed checks each entry's
 * name, and toString writes only the directives that differ from the defaults.
 */
package com.velrerix.server.osgi.manifest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Require-Bundle value: one entry per required bundle.
 */
final class StandardRequireBundleHeader implements BundleManifest.RequireBundleHeader {

    private static final String HEADER_NAME = "Require-Bundle";

    private List<RequireBundle> requiredBundles;

    StandardRequireBundleHeader(List<RequireBundle> requiredBundles) {
        this.requiredBundles = requiredBundles;
    }

    public List<RequireBundle> getRequiredBundles() {
        return requiredBundles;
    }

    public void setRequiredBundles(List<RequireBundle> requiredBundles) {
        this.requiredBundles = requiredBundles;
    }

    public void checkWellFormed() {
        for (RequireBundle requireBundle : requiredBundles) {
            requireBundle.checkWellFormed();
        }
    }

    @Override
    public String toString() {
        return Clauses.join(requiredBundles);
    }

    /**
     * One required bundle; its attributes (such as bundle-version) may be changed in place.
     */
    static final class StandardRequireBundle implements RequireBundle {

        private String bundleSymbolicName;

        /**
         * Held by reference and returned as is, so callers add or change attributes such as
         * bundle-version directly in this map.
         */
        private final Map<String, String> attributes;

        private Resolution resolution;

        private Visibility visibility;

        StandardRequireBundle(String bundleSymbolicName, Map<String, String> directives, Map<String, String> attributes) {
            this.bundleSymbolicName = bundleSymbolicName;
            this.attributes = attributes;
            // Defaults are MANDATORY resolution and PRIVATE visibility when the directive is
            // absent; the directives map is read only here and not stored.
            this.resolution = Clauses.toEnum(Resolution.class, HEADER_NAME, "resolution", directives.get("resolution"),
                Resolution.MANDATORY);
            this.visibility = Clauses.toEnum(Visibility.class, HEADER_NAME, "visibility", directives.get("visibility"),
                Visibility.PRIVATE);
        }

        StandardRequireBundle(String bundleSymbolicName) {
            // Directives may be an immutable empty map because they are only read, but attributes
            // get a fresh mutable map so they can be edited later.
            this(bundleSymbolicName, Collections.<String, String> emptyMap(), new LinkedHashMap<String, String>());
        }

        public String getBundleSymbolicName() {
            return bundleSymbolicName;
        }

        public void setBundleSymbolicName(String symbolicName) {
            this.bundleSymbolicName = symbolicName;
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

        public Visibility getVisibility() {
            return visibility;
        }

        public void setVisibility(Visibility visibility) {
            this.visibility = visibility;
        }

        public void checkWellFormed() {
            // Wrapped in a one-element list so it goes through the same name check as the
            // list-based headers.
            Clauses.checkNames(HEADER_NAME, Collections.singletonList(bundleSymbolicName));
        }

        @Override
        public String toString() {
            // Example: OPTIONAL resolution with PRIVATE visibility writes only the resolution
            // directive; MANDATORY with REEXPORT writes only visibility; defaults on both write
            // none.
            Map<String, String> directives = new LinkedHashMap<String, String>();
            if (resolution == Resolution.OPTIONAL) {
                directives.put("resolution", "optional");
            }
            if (visibility == Visibility.REEXPORT) {
                directives.put("visibility", "reexport");
            }
            return Clauses.clause(Collections.singletonList(bundleSymbolicName), attributes, directives);
        }
    }
}
