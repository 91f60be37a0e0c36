/*
 * Exercises BundleRepositoryFactory.createBundleRepository against a temporary server home whose
 * work, installed and search-path directories are built per test. Fixtures come from jar, which
 * writes a JAR or an exploded directory with given manifest headers, and from write, which writes
 * plain files; each test then queries repositories by name, package, fragment host or library.
 */
package com.velrerix.server.osgi.provisioning.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.BundleDefinition;
import com.velrerix.server.osgi.provisioning.LibraryDefinition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;

public class BundleRepositoryFactoryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File home;

    /**
     * Builds a new repository on every call, so a later call shows what a fresh repository reads
     * from disk; the patterns search JARs one directory below subsystems and entries directly
     * under ext.
     */
    private MutableBundleRepository create() {
        return BundleRepositoryFactory.createBundleRepository(new File(home, "work").getPath(), new File(home, "installed").getPath(),
            home.getPath(), new String[] { "subsystems/{name}/{bundle}.jar", "ext/{bundle}" });
    }

    @Test
    public void findsBundlesAndLibrariesByTheirHeaders() throws IOException {
        home = temp.getRoot();
        File kernel = temp.newFolder("subsystems", "kernel");
        // Two versions of symbolic name a, each exporting p at its own version, let the lookups
        // below choose between 1.0 and 2.0.
        File a1 = jar(new File(kernel, "x.jar"), "Bundle-SymbolicName: a\nBundle-Version: 1.0\nExport-Package: p;version=1.0\n");
        File a2 = jar(new File(kernel, "y.jar"), "Bundle-SymbolicName: a;singleton:=true\nBundle-Version: 2.0\nExport-Package: p;version=2.0\n");
        File ext = temp.newFolder("ext");
        // No extension, so jar writes an exploded directory; its host range [1.0,2.0) admits the
        // 1.5 used below.
        File fragment = jar(new File(ext, "frag"), "Bundle-SymbolicName: f\nFragment-Host: a;bundle-version=\"[1.0,2.0)\"\n");
        write(new File(ext, "l.libd"), "Library-SymbolicName: l\nLibrary-Version: 3\nImport-Bundle: a;version=\"[2,3)\"\n");
        // The test expects this non-bundle file to leave repository creation working and to stay
        // out of the bundle count.
        write(new File(ext, "readme.txt"), "not a bundle");

        MutableBundleRepository repository = create();
        // With the empty range the test expects the higher version, a2 at 2.0.
        assertEquals(a2, repository.findBySymbolicName("a", new VersionRange("")).getLocation());
        // [1.0,2.0) excludes 2.0, leaving only a1.
        assertEquals(a1, repository.findBySymbolicName("a", new VersionRange("[1.0,2.0)")).getLocation());
        assertNull(repository.findBySymbolicName("a", new VersionRange("3")));
        BundleDefinition exporter = repository.findByExportedPackage("p", new VersionRange("[2,3)")).iterator().next();
        assertEquals(a2, exporter.getLocation());
        assertEquals(Collections.singleton(fragment), locations(repository.findByFragmentHost("a", new Version("1.5"))));
        LibraryDefinition library = repository.findLibrary("l", new VersionRange(""));
        assertEquals("a", library.getLibraryBundles().get(0).getBundleSymbolicName());
        // Three bundles: a1, a2 and the fragment; the .libd library and readme.txt are not
        // counted.
        assertEquals(3, repository.getBundles().size());

        File added = repository.addBundle(jar(temp.newFile("z.jar"), "Bundle-SymbolicName: z\n")).getLocation();
        assertEquals(new File(home, "installed/z.jar").getAbsoluteFile(), added);
        // A newly created repository still finds z, so the addition persists on disk.
        assertEquals(added, create().findBySymbolicName("z", new VersionRange("")).getLocation());
    }

    @Test
    public void cacheIsUsedUntilTheSearchPathHasNewerFiles() throws IOException {
        home = temp.getRoot();
        File ext = temp.newFolder("ext");
        temp.newFolder("subsystems");
        // Builds a first repository while ext is empty, so later create calls have a cache from a
        // scan that did not see b.
        create();
        File b = jar(new File(ext, "b.jar"), "Bundle-SymbolicName: b\n");
        b.setLastModified(0);
        // Adding b.jar also updated the directory's time, so both are set back to the epoch to
        // look older than that cache.
        ext.setLastModified(0);
        assertNull(create().findBySymbolicName("b", new VersionRange("")));
        // A minute ahead makes b surely newer than the cache, so the next repository rescans and
        // finds it.
        b.setLastModified(System.currentTimeMillis() + 60000);
        assertEquals(b, create().findBySymbolicName("b", new VersionRange("")).getLocation());
    }

    @Test
    public void addedLibraryJarIsExpandedIntoTheInstallDirectory() throws IOException {
        home = temp.getRoot();
        temp.newFolder("subsystems");
        temp.newFolder("ext");
        File source = jar(new File(temp.newFolder("source"), "l-1.jar"), "Library-SymbolicName: l\nLibrary-Version: 1\n");
        LibraryDefinition library = create().addLibrary(source);
        // The JAR is expanded into a directory named after the file without .jar.
        assertEquals(new File(home, "installed/l-1").getAbsoluteFile(), library.getLocation());
        assertEquals("l", library.getSymbolicName());
        assertFalse(new File(home, "installed/l-1.jar").exists());
        // No open descriptor may point at an installed JAR copy; where /proc is absent openFiles
        // is empty and this check always passes.
        assertFalse(openFiles().contains("installed/l-1.jar"));
    }

    @Test
    public void unsetPropertyWithoutDefaultInASearchPathExpandsToNothing() throws IOException {
        home = temp.getRoot();
        File b = jar(new File(temp.newFolder("ext"), "b.jar"), "Bundle-SymbolicName: b\n");
        BundleRepository repository = BundleRepositoryFactory.createBundleRepository(new File(home, "work").getPath(),
            new File(home, "installed").getPath(), home.getPath(), new String[] { "ext${repository.test.unset.property}/{bundle}" });
        assertEquals(b, repository.findBySymbolicName("b", new VersionRange("")).getLocation());
    }

    private static Set<File> locations(Set<? extends BundleDefinition> definitions) {
        Set<File> result = new HashSet<File>();
        for (BundleDefinition definition : definitions) {
            result.add(definition.getLocation());
        }
        return result;
    }

    /** The files this process holds open, as /proc/self/fd names them; empty where there is no /proc. */
    private static String openFiles() {
        StringBuilder names = new StringBuilder();
        // listFiles returns null when /proc/self/fd does not exist, which the loop treats as no
        // descriptors.
        File[] descriptors = new File("/proc/self/fd").listFiles();
        for (File descriptor : descriptors == null ? new File[0] : descriptors) {
            try {
                names.append(Files.readSymbolicLink(descriptor.toPath())).append('\n');
            } catch (IOException e) {
                // closed since the listing
            }
        }
        return names.toString();
    }

    /** A JAR, or a directory when the name has no extension, with the given main headers. */
    private static File jar(File location, String headers) throws IOException {
        Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + headers).getBytes("UTF-8")));
        // A name without a dot, such as frag, becomes a directory with META-INF/MANIFEST.MF; x.jar
        // or z.jar becomes a JAR.
        if (!location.getName().contains(".")) {
            new File(location, "META-INF").mkdirs();
            OutputStream out = new FileOutputStream(new File(location, "META-INF/MANIFEST.MF"));
            manifest.write(out);
            out.close();
        } else {
            new JarOutputStream(new FileOutputStream(location), manifest).close();
        }
        // Absolute, so assertEquals can compare it with the locations the repository reports.
        return location.getAbsoluteFile();
    }

    private static void write(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
