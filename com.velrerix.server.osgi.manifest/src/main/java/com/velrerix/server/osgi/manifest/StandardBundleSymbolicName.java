/*
 * Holds a Bundle-SymbolicName value: the name plus the directive and attribute maps it was built
 * with. The maps are kept by reference, not copied. The singleton and fragment-attachment settings
 * are read from the directives each time they are asked for, and toString writes name, attributes
 * and directives back as one clause.
 */
package com.velrerix.server.osgi.manifest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bundle-SymbolicName value. Two values are equal when their names, directives and attributes are.
 */
final class StandardBundleSymbolicName implements BundleManifest.BundleSymbolicName {

    private static final String HEADER_NAME = "Bundle-SymbolicName";

    private String symbolicName;

    private final Map<String, String> directives;

    private final Map<String, String> attributes;

    StandardBundleSymbolicName(String symbolicName, Map<String, String> directives, Map<String, String> attributes) {
        this.symbolicName = symbolicName;
        this.directives = directives;
        this.attributes = attributes;
        // The result is thrown away, so the only effect of this call is that Clauses.toEnum sees
        // the fragment-attachment directive when the object is built.
        getFragmentAttachment();
    }

    StandardBundleSymbolicName(String symbolicName) {
        this(symbolicName, new LinkedHashMap<String, String>(), new LinkedHashMap<String, String>());
    }

    public boolean isSingleton() {
        // Only the exact text "true" counts; "TRUE" or a missing directive gives false.
        return "true".equals(directives.get("singleton"));
    }

    public FragmentAttachment getFragmentAttachment() {
        // With no fragment-attachment directive the value defaults to ALWAYS.
        return Clauses.toEnum(FragmentAttachment.class, HEADER_NAME, "fragment-attachment", directives.get("fragment-attachment"),
            FragmentAttachment.ALWAYS);
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setSymbolicName(String symbolicName) {
        this.symbolicName = symbolicName;
    }

    @Override
    public String toString() {
        return Clauses.clause(Collections.singletonList(symbolicName), attributes, directives);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StandardBundleSymbolicName)) {
            return false;
        }
        StandardBundleSymbolicName other = (StandardBundleSymbolicName) obj;
        // String.valueOf lets two values that both have a null name compare as equal instead of
        // throwing.
        return String.valueOf(symbolicName).equals(String.valueOf(other.symbolicName)) && directives.equals(other.directives)
            && attributes.equals(other.attributes);
    }

    @Override
    public int hashCode() {
        // Hashes only the name; equal values always have equal names, so this agrees with equals.
        return String.valueOf(symbolicName).hashCode();
    }
}
