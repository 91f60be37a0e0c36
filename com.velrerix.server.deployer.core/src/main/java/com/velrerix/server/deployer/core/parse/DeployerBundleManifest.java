package com.velrerix.server.deployer.core.parse;

import com.velrerix.server.osgi.manifest.parse.FatalParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A manifest as the deployer reads it: its main attributes, whatever headers they hold.
 */
public final class DeployerBundleManifest {

    private final Manifest manifest = new Manifest();

    /**
     * @throws FatalParseException if the text is not a manifest
     */
    public DeployerBundleManifest(Reader reader) {
        try {
            StringBuilder text = new StringBuilder();
            // The whole text is read first, because Manifest.read takes bytes rather than
            // characters.
            char[] buffer = new char[4096];
            for (int read; (read = reader.read(buffer)) != -1;) {
                text.append(buffer, 0, read);
            }
            // A last line without its line end would be lost.
            this.manifest.read(new ByteArrayInputStream((text + "\n").getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            // Only the parser's message is kept; its cause is not passed on.
            throw new FatalParseException("Unable to parse manifest: " + e.getMessage());
        }
    }

    public Attributes getMainAttributes() {
        // This is the manifest's own attribute map, so changes to it are visible through this
        // object.
        return this.manifest.getMainAttributes();
    }
}
