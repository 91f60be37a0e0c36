/*
 * Checks that StandardBundleManifestFactory reads a manifest's typed headers correctly, and that
 * writing the manifest out and reading it back gives an equivalent one. A second test checks that
 * Bundle-ClassPath entries lose the space after each comma.
 */
package com.velrerix.server.osgi.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;
import org.osgi.framework.Version;

public class StandardBundleManifestFactoryTest {

    /**
     * Quoted values hold commas, as in version="[1,2)" and uses:="p,q", and Spring-Context is
     * checked at the end through the raw manifest.
     */
    private static final String TEXT = "Manifest-Version: 1.0\nBundle-SymbolicName: a.b;singleton:=true\nBundle-Version: 1.2\n"
        + "Import-Package: p;resolution:=optional,q;version=\"[1,2)\"\nExport-Package: e;version=1.1;uses:=\"p,q\"\n"
        + "Fragment-Host: host;bundle-version=\"[1,2)\"\nRequire-Bundle: r;visibility:=reexport\nSpring-Context: *\n";

    @Test
    public void readsHeadersAndWritesThemBack() {
        BundleManifestFactory factory = new StandardBundleManifestFactory();
        BundleManifest manifest = factory.createBundleManifest(new StringReader(TEXT));
        assertTrue(manifest.getBundleSymbolicName().isSingleton());
        // A symbolic name parsed on its own must equal the one read from the whole manifest.
        assertEquals(factory.parseBundleSymbolicName("a.b;singleton:=true"), manifest.getBundleSymbolicName());
        BundleManifest.ImportPackageHeader.PackageImport first = manifest.getImportPackageHeader().getPackageImports().get(0);
        assertEquals(BundleManifest.ImportPackageHeader.PackageImport.Resolution.OPTIONAL, first.getResolution());
        BundleManifest.ExportPackageHeader.PackageExport export = manifest.getExportPackageHeader().getPackageExports().get(0);
        assertEquals(new Version("1.1"), export.getVersion());
        // The quoted uses list is split into its two package names.
        assertEquals(Arrays.asList("p", "q"), export.getUses());
        assertEquals("[1,2)", manifest.getFragmentHostHeader().getAttributes().get("bundle-version"));
        assertEquals(BundleManifest.RequireBundleHeader.RequireBundle.Visibility.REEXPORT,
            manifest.getRequireBundleHeader().getRequiredBundles().get(0).getVisibility());

        // Writes the manifest as text and parses that text again, so any header lost or changed in
        // writing breaks isEquivalent or the checks after it.
        StringWriter written = new StringWriter();
        manifest.write(written);
        BundleManifest reread = factory.createBundleManifest(new StringReader(written.toString()));
        assertTrue(manifest.isEquivalent(reread));
        assertEquals("*", reread.toManifest().getMainAttributes().getValue("Spring-Context"));
        // q is the second Import-Package clause, so the comma between clauses survives the round
        // trip while the comma inside "[1,2)" does not split the first clause.
        assertEquals("q", reread.getImportPackageHeader().getPackageImports().get(1).getPackageNames().get(0));
    }

    @Test
    public void bundleClassPathEntriesAfterACommaAndSpaceAreTrimmed() {
        BundleManifest manifest = new StandardBundleManifestFactory()
            .createBundleManifest(new StringReader("Manifest-Version: 1.0\nBundle-ClassPath: ., lib/a.jar, lib/b.jar\n"));
        assertEquals(Arrays.asList(".", "lib/a.jar", "lib/b.jar"), manifest.getBundleClassPath());
    }
}
