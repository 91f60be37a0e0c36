package com.velrerix.server.osgi.provisioning.support;

import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.provisioning.BundleDefinition;

import java.io.File;

/**
 * Creates bundle definitions from JARs and exploded bundle directories.
 */
public final class BundleDefinitionFactory {

    private BundleDefinitionFactory() {
    }

    /**
     * Reads the location's manifest now; its Bundle-SymbolicName is null if it has none.
     * 
     * @throws com.velrerix.server.osgi.provisioning.BundleProvisioningException if the manifest
     *         cannot be read or parsed
     */
    public static BundleDefinition createBundleDefinition(File location) {
        return new StandardBundleDefinition(location.getAbsoluteFile(), ManifestReader.read(location));
    }

    private static final class StandardBundleDefinition implements BundleDefinition {

        private final File location;

        private final BundleManifest manifest;

        StandardBundleDefinition(File location, BundleManifest manifest) {
            this.location = location;
            this.manifest = manifest;
        }

        public File getLocation() {
            return location;
        }

        public BundleManifest getManifest() {
            return manifest;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof BundleDefinition && location.equals(((BundleDefinition) obj).getLocation());
        }

        @Override
        public int hashCode() {
            return location.hashCode();
        }

        @Override
        public String toString() {
            return "bundle at '" + location + "'";
        }
    }
}
