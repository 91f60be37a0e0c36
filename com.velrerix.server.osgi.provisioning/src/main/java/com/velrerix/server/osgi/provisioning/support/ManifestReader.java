/*
 * Parses the manifest of a bundle or library location in one of three layouts, and turns any read
 * or parse failure into a BundleProvisioningException that names the location. read(File) picks
 * the source and read(InputStream) decodes it with one shared factory.
 */
package com.velrerix.server.osgi.provisioning.support;

import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifestFactory;
import com.velrerix.server.osgi.manifest.StandardBundleManifestFactory;
import com.velrerix.server.osgi.manifest.parse.FatalParseException;
import com.velrerix.server.osgi.provisioning.BundleProvisioningException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Reads the manifest of a directory (its META-INF/MANIFEST.MF), of a <code>.libd</code> file (the
 * file itself) or of a JAR. A JAR without a manifest gives an empty one.
 */
final class ManifestReader {

    /**
     * Shared by both read methods. Its no-argument create gives the empty manifest returned for a
     * JAR that has none.
     */
    private static final BundleManifestFactory FACTORY = new StandardBundleManifestFactory();

    private ManifestReader() {
    }

    static BundleManifest read(File location) {
        try {
            if (location.isDirectory()) {
                // A directory without META-INF/MANIFEST.MF fails here with FileNotFoundException,
                // which is reported as unable to read.
                return read(new FileInputStream(new File(location, JarFile.MANIFEST_NAME)));
            }
            if (location.getName().endsWith(".libd")) {
                return read(new FileInputStream(location));
            }
            // Any other file, such as a readme.txt, must open as a ZIP archive; if it doesn't,
            // JarFile throws an IOException that is reported as unable to read.
            JarFile jar = new JarFile(location);
            try {
                ZipEntry entry = jar.getEntry(JarFile.MANIFEST_NAME);
                // The entry stream belongs to the open archive, so the manifest is fully parsed
                // before the finally block closes the JAR.
                return entry == null ? FACTORY.createBundleManifest() : read(jar.getInputStream(entry));
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            throw new BundleProvisioningException("Unable to read the manifest of '" + location + "'.", e);
        } catch (FatalParseException e) {
            throw new BundleProvisioningException("Unable to parse the manifest of '" + location + "'.", e);
        } catch (IllegalArgumentException e) {
            throw new BundleProvisioningException("Unable to parse the manifest of '" + location + "'.", e);
        }
    }

    /** The factory closes the reader. */
    private static BundleManifest read(InputStream in) throws IOException {
        // UTF-8 is fixed rather than the platform default, so a manifest decodes the same on every
        // host.
        return FACTORY.createBundleManifest(new InputStreamReader(in, "UTF-8"));
    }
}
