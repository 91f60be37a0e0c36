/*
 * Opens the manifest file, copies its main attributes into a map of header names to values, and
 * wraps that map in a BundleManifest; other sections of the manifest are ignored.
 */
package com.velrerix.server.ide.manifest.core;

import com.velrerix.util.osgi.manifest.BundleManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import org.eclipse.jdt.core.IJavaProject;

/**
 * Reads a bundle project's manifest from its source folder, <code>src/META-INF/MANIFEST.MF</code>.
 */
public class BundleManifestManager {

    /**
     * Returns null when the project has no manifest or it cannot be read.
     */
    public BundleManifest getBundleManifest(IJavaProject javaProject) {
        File file = javaProject.getProject().getLocation().append("src").append("META-INF").append("MANIFEST.MF").toFile();
        // A missing file, or a folder at that path, gives null without opening anything.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<Object, Object> header : new Manifest(in).getMainAttributes().entrySet()) {
                // Each key is an Attributes.Name, whose toString gives the header name.
                headers.put(header.getKey().toString(), (String) header.getValue());
            }
            return new BundleManifest(headers);
        } catch (IOException e) {
            // A failure to read or parse gives null, the same answer as a missing manifest.
            return null;
        } finally {
            if (in != null) {
                try {
                    // Close runs on both success and failure; an error while closing is dropped,
                    // since the result is already decided.
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
