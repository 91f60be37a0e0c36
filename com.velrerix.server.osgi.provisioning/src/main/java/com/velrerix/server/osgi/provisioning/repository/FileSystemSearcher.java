package com.velrerix.server.osgi.provisioning.repository;

import java.io.File;

/**
 * Searches a directory structure given a pattern such as <code>./foo/bar</code> or <code>/foo/bar/{name}-{version}.jar</code>.
 */
interface FileSystemSearcher {

    /**
     * Returns the latest modification timestamp of the root directory and of every file or directory found by the search.
     */
    long getAgeOfDefinitionSpace();

    /**
     * Callback for <code>FileSystemSearcher</code>.
     * @see FileSystemSearcher#search(com.velrerix.server.osgi.provisioning.repository.FileSystemSearcher.SearchCallback)
     */
    public interface SearchCallback {

        /** Called for each file/directory found by the searcher. */
        void found(File file, boolean terminal);
    }

    /**
     * The directory every search starts from.
     */
    File getRootDir();

    /**
     * Reports each match to the callback as it is reached. Terminal is true for matches of the
     * last pattern element.
     */
    void search(SearchCallback callback);
}
