package com.velrerix.server.deployer.core;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

/**
 * The content of a deployed artefact, as entries named by their path from its root ('/' separated).
 */
public interface DeploymentArtefact {

    /**
     * getName and getFilename give one path two ways, as '/META-INF/MANIFEST.MF' and
     * 'META-INF/MANIFEST.MF'.
     */
    interface Entry {

        /** The entry's path from the artefact's root, with a leading '/'. */
        String getName();

        /** The entry's path relative to the artefact's root. */
        String getFilename();

        /** The entry as an artefact of its own. */
        DeploymentArtefact getDeploymentArtefact();

        boolean exists();

        boolean isDirectory();

        Iterable<Entry> children();

        /** @throws FatalDeploymentException if the entry cannot be read */
        Reader getReader();

        /** @throws FatalDeploymentException if the entry cannot be read */
        InputStream getInputStream();
    }

    /**
     * An entry may be returned for a missing path; check exists() before reading it.
     */
    Entry getEntry(String path);

    /** The entries directly under the root. */
    Iterable<Entry> getContents();

    /** The last segment of the artefact's location. */
    String getFilename();

    URI getURI();

    /** Creates the directory at <code>path</code>, with its parents, and returns its entry. */
    Entry createDirectoryEntry(String path);
}
