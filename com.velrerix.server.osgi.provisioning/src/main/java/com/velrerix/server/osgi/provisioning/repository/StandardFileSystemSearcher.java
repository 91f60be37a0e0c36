/*
 * Walks a directory tree one level per search pattern element, reporting each matching entry to a
 * callback along with whether it matched the last element. getAgeOfDefinitionSpace reuses that
 * walk to take the newest modification time among the root and every match.
 */
package com.velrerix.server.osgi.provisioning.repository;

import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@inheritDoc}
 * 
 * <p>
 * Delegates to a <code>SearchPattern</code> for maintaining the root directory and identifying the match of
 * individual files/directories en-route.
 * </p>
 */
final class StandardFileSystemSearcher implements FileSystemSearcher {

    private static final Tracer TRACER = TracerFactory.createTracer(StandardFileSystemSearcher.class);

    private final SearchPattern searchPattern;

    StandardFileSystemSearcher(String searchPath, String absoluteRoot) {
        this.searchPattern = new SearchPattern(searchPath, absoluteRoot);
    }

    /** {@inheritDoc} */
    public long getAgeOfDefinitionSpace() {
        // The AtomicLong is a mutable holder the anonymous callback can update; the root's own
        // timestamp is the starting value, so it is returned when nothing matches.
        final AtomicLong age = new AtomicLong(searchPattern.getRootDir().lastModified());
        search(new SearchCallback() {

            public void found(File file, boolean terminal) {
                age.set(Math.max(age.get(), file.lastModified()));
            }
        });
        return age.get();
    }

    /** {@inheritDoc} */
    public void search(SearchCallback callback) {
        search(this.searchPattern.getRootDir(), 0, callback);
    }

    private void search(File searchDir, int patternIndex, SearchCallback callback) {
        // With no pattern elements, the root directory itself is the only result, and it is
        // terminal.
        if (this.searchPattern.getPatternElementCount() == 0) { // simple directory pattern match
            callback.found(searchDir, true);
            return;
        }

        SearchPattern.PatternElement element = this.searchPattern.getPatternElement(patternIndex);
        // Example: for root/{name}/{version}.jar there are two elements, so matches at depth 0 are
        // non-terminal and matches at depth 1 are terminal.
        boolean terminal = (patternIndex == (this.searchPattern.getPatternElementCount() - 1));
        for (File file : searchDir.listFiles()) {
            if (element.matches(file)) {
                if (TRACER.isInfoEnabled()) {
                    TRACER.traceInfo(String.format("Matched file %s against pattern %s.", file.getAbsolutePath(),
                        this.searchPattern));
                }
                callback.found(file, terminal);
                // Non-terminal matches are still reported, but only directories are descended
                // into; a non-terminal file ends that branch.
                if (!terminal && file.isDirectory()) {
                    search(file, patternIndex + 1, callback); // search nested pattern elements
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return String.format("%s [searchPattern=%s]", this.getClass().getSimpleName(), this.searchPattern);
    }

    /** {@inheritDoc} */
    public File getRootDir() {
        return this.searchPattern.getRootDir();
    }

}
