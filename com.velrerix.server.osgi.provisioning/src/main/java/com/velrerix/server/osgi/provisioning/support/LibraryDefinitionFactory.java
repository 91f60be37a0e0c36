/*
 * Builds a library definition from a location's manifest: Library-SymbolicName and Library-Version
 * are read by name from the raw main attributes, and the Import-Bundle header supplies the
 * library's bundles. A definition equals any LibraryDefinition at the same absolute location.
 */
package com.velrerix.server.osgi.provisioning.support;

import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.provisioning.LibraryDefinition;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;

import org.osgi.framework.Version;

/**
 * Creates library definitions from <code>.libd</code> files, or from JARs and directories whose
 * manifest declares a library.
 */
public final class LibraryDefinitionFactory {

    /**
     * No instances; the factory has only static methods.
     */
    private LibraryDefinitionFactory() {
    }

    /**
     * Reads the location's headers now; the symbolic name is null if it declares no library.
     * 
     * @throws com.velrerix.server.osgi.provisioning.BundleProvisioningException if the headers
     *         cannot be read or parsed
     */
    public static LibraryDefinition createLibraryDefinition(File location) {
        BundleManifest manifest = ManifestReader.read(location);
        // Attributes.getValue returns null for an absent header, so a location without
        // Library-SymbolicName gets a null name, which FileSystemBundleRepository treats as no
        // library.
        Attributes headers = manifest.toManifest().getMainAttributes();
        // A missing Import-Bundle header gives an empty list instead of null.
        List<BundleManifest.ImportBundleHeader.BundleImport> bundles = manifest.getImportBundleHeader() == null ? Collections
            .<BundleManifest.ImportBundleHeader.BundleImport> emptyList() : manifest.getImportBundleHeader().getImportedBundles();
        // Version.parseVersion turns a missing Library-Version into 0.0.0 and throws
        // IllegalArgumentException for a malformed one; the location is made absolute so that
        // equality does not depend on how the file was named.
        return new StandardLibraryDefinition(location.getAbsoluteFile(), headers.getValue("Library-SymbolicName"),
            Version.parseVersion(headers.getValue("Library-Version")), bundles);
    }

    private static final class StandardLibraryDefinition implements LibraryDefinition {

        private final File location;

        private final String symbolicName;

        private final Version version;

        private final List<BundleManifest.ImportBundleHeader.BundleImport> libraryBundles;

        StandardLibraryDefinition(File location, String symbolicName, Version version,
            List<BundleManifest.ImportBundleHeader.BundleImport> libraryBundles) {
            this.location = location;
            this.symbolicName = symbolicName;
            this.version = version;
            this.libraryBundles = libraryBundles;
        }

        public File getLocation() {
            return location;
        }

        public String getSymbolicName() {
            return symbolicName;
        }

        public Version getVersion() {
            return version;
        }

        public List<BundleManifest.ImportBundleHeader.BundleImport> getLibraryBundles() {
            return libraryBundles;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode use only the location, so two reads of the same file count as
            // one library in a set.
            return obj instanceof LibraryDefinition && location.equals(((LibraryDefinition) obj).getLocation());
        }

        @Override
        public int hashCode() {
            return location.hashCode();
        }

        @Override
        public String toString() {
            // A location that declares no library shows its name as null.
            return "library '" + symbolicName + "' at '" + location + "'";
        }
    }
}
