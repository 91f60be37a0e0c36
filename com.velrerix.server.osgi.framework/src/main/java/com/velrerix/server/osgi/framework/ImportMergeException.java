package com.velrerix.server.osgi.framework;

import java.util.List;

/**
 * Thrown when imports cannot be merged because more than one source exports a package.
 */
public class ImportMergeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String conflictingPackageName;

    private final List<String> sources;

    public ImportMergeException(String conflictingPackageName, List<String> sources) {
        // For example, package "p" exported by "a" and "b" gives "Package 'p' is exported by each
        // of [a, b]".
        super("Package '" + conflictingPackageName + "' is exported by each of " + sources);
        this.conflictingPackageName = conflictingPackageName;
        // The caller's list is kept as given, so later changes to it show in getSources but not in
        // the message built above.
        this.sources = sources;
    }

    public String getConflictingPackageName() {
        return this.conflictingPackageName;
    }

    /** The symbolic names of the bundles exporting the package. */
    public List<String> getSources() {
        return this.sources;
    }
}
