/*
 * Presents a file-system location, a directory or a single file, as a deployment artefact.
 * getEntry turns a relative path into a FileEntry resolved against the root, and getContents lists
 * the root's children through the empty-path entry. Entries are built on each call and hold only a
 * path and a File, so every query reads the disk as it is at that moment. createDirectoryEntry
 * makes the directory on disk before it returns the entry.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.deployer.core.DeploymentArtefact;
import com.velrerix.server.deployer.core.FatalDeploymentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link DeploymentArtefact} on the file system: a directory, whose entries are its files and directories, or a
 * single file.
 */
public final class ExplodedDirectoryDeploymentArtefact implements DeploymentArtefact {

    private final File root;

    public ExplodedDirectoryDeploymentArtefact(URI location) {
        this.root = new File(location);
    }

    public Entry getEntry(String path) {
        // Only one leading '/' is dropped, so "/META-INF" and "META-INF" give the same entry.
        return new FileEntry(path.startsWith("/") ? path.substring(1) : path);
    }

    public Iterable<Entry> getContents() {
        return getEntry("").children();
    }

    public String getFilename() {
        return this.root.getName();
    }

    public URI getURI() {
        return this.root.toURI();
    }

    public Entry createDirectoryEntry(String path) {
        Entry entry = getEntry(path);
        // The entry's filename is the path relative to the root. An existing directory is accepted
        // as it is, and creation is attempted only when none is there.
        File directory = new File(this.root, entry.getFilename());
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new FatalDeploymentException("Unable to create directory '" + directory + "'");
        }
        return entry;
    }

    @Override
    public String toString() {
        return this.root.getPath();
    }

    private final class FileEntry implements Entry {

        private final String path;

        private final File file;

        FileEntry(String path) {
            this.path = path;
            // The empty path stands for the root itself, which is how getContents reaches the
            // root's children.
            this.file = path.length() == 0 ? root : new File(root, path);
        }

        public String getName() {
            // The name always starts with '/', so the root entry's name is "/" and "a/b" gives
            // "/a/b".
            return "/" + this.path;
        }

        public String getFilename() {
            return this.path;
        }

        public DeploymentArtefact getDeploymentArtefact() {
            return new ExplodedDirectoryDeploymentArtefact(this.file.toURI());
        }

        public boolean exists() {
            return this.file.exists();
        }

        public boolean isDirectory() {
            return this.file.isDirectory();
        }

        public Iterable<Entry> children() {
            List<Entry> children = new ArrayList<Entry>();
            String[] names = this.file.list();
            // list returns null for a plain file or an unreadable directory, and the result is
            // then an empty list. Sorting keeps the order of children stable from run to run.
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    // A '/' is added only when needed: under the root, "a" stays "a"; under
                    // "META-INF", "MANIFEST.MF" becomes "META-INF/MANIFEST.MF".
                    children.add(new FileEntry(this.path.length() == 0 || this.path.endsWith("/") ? this.path + name : this.path + "/" + name));
                }
            }
            return children;
        }

        public Reader getReader() {
            try {
                // The caller must close the reader, which also closes the file stream opened by
                // getInputStream.
                return new InputStreamReader(getInputStream(), "UTF-8");
            } catch (IOException e) {
                throw new FatalDeploymentException("Unable to read '" + this.file + "'", e);
            }
        }

        public InputStream getInputStream() {
            try {
                return new FileInputStream(this.file);
            } catch (IOException e) {
                throw new FatalDeploymentException("Unable to read '" + this.file + "'", e);
            }
        }
    }
}
