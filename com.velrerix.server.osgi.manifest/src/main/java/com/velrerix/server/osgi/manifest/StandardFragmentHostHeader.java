/*
 * Holds a Fragment-Host value: the host's symbolic name, the attribute map, and the extension
 * setting kept apart from the other directives. The constructor copies the directives, takes
 * extension out of the copy and turns it into an enum, or null when absent. toString puts it back
 * when writing the clause. checkWellFormed checks only the host name.
 */
package com.velrerix.server.osgi.manifest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fragment-Host value: the host's symbolic name, its attributes (such as bundle-version) and the
 * extension directive.
 */
final class StandardFragmentHostHeader implements BundleManifest.FragmentHostHeader {

    private static final String HEADER_NAME = "Fragment-Host";

    private String bundleSymbolicName;

    private final Map<String, String> attributes;

    private final Map<String, String> directives;

    private Extension extension;

    StandardFragmentHostHeader(String bundleSymbolicName, Map<String, String> directives, Map<String, String> attributes) {
        this.bundleSymbolicName = bundleSymbolicName;
        this.attributes = attributes;
        // A copy is made so that removing extension below does not change the caller's directive
        // map.
        this.directives = new LinkedHashMap<String, String>(directives);
        // remove both reads and strips the directive, so extension is held in one place and
        // toString cannot write it twice.
        this.extension = Clauses.toEnum(Extension.class, HEADER_NAME, "extension", this.directives.remove("extension"), null);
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

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public void checkWellFormed() {
        Clauses.checkNames(HEADER_NAME, Collections.singletonList(bundleSymbolicName));
    }

    @Override
    public String toString() {
        // Works on a copy so that adding extension does not change the stored directives; the enum
        // name is lowercased, so BOOTCLASSPATH is written as "bootclasspath".
        Map<String, String> allDirectives = new LinkedHashMap<String, String>(directives);
        if (extension != null) {
            allDirectives.put("extension", extension.name().toLowerCase());
        }
        return Clauses.clause(Collections.singletonList(bundleSymbolicName), attributes, allDirectives);
    }
}
