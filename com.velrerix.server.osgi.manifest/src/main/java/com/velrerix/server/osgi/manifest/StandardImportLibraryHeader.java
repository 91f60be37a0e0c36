/*
 * Holds an Import-Library value as a list of library imports. Each import keeps its library name,
 * and its resolution and sharing as enums read from the directives when it is built. It copies the
 * clause's attributes into the map inherited from AbstractImport. Only the name is checked for
 * well-formedness. toString writes back the attributes and only those directives whose values
 * differ from the defaults.
 */
package com.velrerix.server.osgi.manifest;

import com.velrerix.server.osgi.manifest.parse.FatalParseException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Import-Library value: a list of library imports.
 */
final class StandardImportLibraryHeader implements BundleManifest.ImportLibraryHeader {

    private List<LibraryImport> importedLibraries;

    StandardImportLibraryHeader(List<LibraryImport> importedLibraries) {
        this.importedLibraries = importedLibraries;
    }

    public List<LibraryImport> getImportedLibraries() {
        return importedLibraries;
    }

    public void setImportedLibraries(List<LibraryImport> importedLibraries) {
        this.importedLibraries = importedLibraries;
    }

    public void checkWellFormed() {
        for (LibraryImport libraryImport : importedLibraries) {
            libraryImport.checkWellFormed();
        }
    }

    @Override
    public String toString() {
        return Clauses.join(importedLibraries);
    }

    /**
     * One imported library: its name, version range (default "0"), resolution and sharing.
     */
    static final class StandardLibraryImport extends AbstractImport implements LibraryImport {

        private static final String HEADER_NAME = "Import-Library";

        /**
         * Final with no setter: the name, resolution and sharing are fixed once built, and only
         * the attributes can change afterwards.
         */
        private final String libraryName;

        private final Resolution resolution;

        private final Sharing sharing;

        StandardLibraryImport(String libraryName, Map<String, String> directives, Map<String, String> attributes) {
            this.libraryName = libraryName;
            // With no directives, resolution defaults to MANDATORY and sharing to AUTOMATIC.
            this.resolution = Clauses.toEnum(Resolution.class, HEADER_NAME, RESOLUTION_DIRECTIVE_NAME,
                directives.get(RESOLUTION_DIRECTIVE_NAME), Resolution.MANDATORY);
            this.sharing = Clauses.toEnum(Sharing.class, HEADER_NAME, SHARING_DIRECTIVE_NAME, directives.get(SHARING_DIRECTIVE_NAME),
                Sharing.AUTOMATIC);
            // Copied into the inherited map rather than kept by reference, so the parser's map is
            // not shared with this import.
            this.attributes.putAll(attributes);
        }

        StandardLibraryImport(String libraryName) {
            // Empty immutable maps are enough here because the main constructor only reads from
            // them.
            this(libraryName, Collections.<String, String> emptyMap(), Collections.<String, String> emptyMap());
        }

        public String getLibraryName() {
            return libraryName;
        }

        public String getVersionRange() {
            return getDefaultedVersionRange(attributes.get(ATTRIBUTE_VERSION));
        }

        public Resolution getResolution() {
            return resolution;
        }

        public Sharing getSharing() {
            return sharing;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public void checkWellFormed() {
            // hasText is false for null, empty or whitespace-only names, so " " is rejected as
            // well as "".
            if (!StringUtils.hasText(libraryName)) {
                throw new FatalParseException(HEADER_NAME + " with an empty name is not valid.");
            }
        }

        @Override
        public String toString() {
            // A new map each time: only non-default directives are written, so an import with
            // MANDATORY and AUTOMATIC prints just the name and attributes.
            Map<String, String> directives = new LinkedHashMap<String, String>();
            if (resolution == Resolution.OPTIONAL) {
                directives.put(RESOLUTION_DIRECTIVE_NAME, RESOLUTION_OPTIONAL);
            }
            if (sharing != Sharing.AUTOMATIC) {
                // A non-default sharing value is written as its lowercased enum name.
                directives.put(SHARING_DIRECTIVE_NAME, sharing.name().toLowerCase());
            }
            return Clauses.clause(Collections.singletonList(libraryName), attributes, directives);
        }
    }
}
