/*
 * Starts an OSGi framework taken from the first FrameworkFactory that ServiceLoader finds, with
 * its storage in a temporary folder. The test then installs every bundle jar on the test class
 * path, wrapping two plain libraries in generated manifests, and installs the working directory by
 * reference as the plug-in. After resolving all of these together, it loads ServerExportPlugin
 * through the plug-in bundle and calls getImageDescriptor by reflection, comparing the
 * descriptor's string form.
 */
package com.velrerix.server.ide.export;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The export plug-in run as the platform runs it: an Equinox with the real org.eclipse.ui bundles, the plug-in
 * installed from this folder as a workspace plug-in (classes in target/classes), its icons found in the bundle.
 */
public class ServerExportPluginTest {

    /**
     * The framework's storage area, fresh for each test so that no bundle state is cached from an
     * earlier run.
     */
    @Rule
    public TemporaryFolder area = new TemporaryFolder();

    @Test
    public void givesTheDescriptorOfAnIconItHolds() throws Exception {
        // osgi.dev points the framework at target/classes, so the reference-installed folder finds
        // its compiled classes there.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, area.getRoot().getPath(), "osgi.dev", "target/classes"));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            List<Bundle> bundles = new ArrayList<>();
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                File jar = new File(path);
                // These two libraries have no bundle manifest, so they are installed from a stream
                // with a generated one; their class-path entry is kept as the location.
                if (jar.getName().startsWith("batik-css")) {
                    bundles.add(context.installBundle(path, wrap(jar, "org.apache.batik.css", "1.17.0")));
                } else if (jar.getName().startsWith("xml-apis-ext")) {
                    bundles.add(context.installBundle(path, wrap(jar, "org.w3c.css.sac", "1.3.0")));
                } else if (jar.isFile() && !jar.getName().startsWith("org.eclipse.osgi-") && isBundle(jar)) {
                    bundles.add(context.installBundle(jar.toURI().toString()));
                }
            }
            // A reference: location makes the framework use the project folder in place instead of
            // copying it.
            Bundle plugin = context.installBundle("reference:" + new File("").getAbsoluteFile().toURI());
            bundles.add(plugin);
            // Resolving the whole list at once lets imports between these bundles be wired before
            // the plug-in's class is loaded.
            framework.adapt(FrameworkWiring.class).resolveBundles(bundles);

            // The class is loaded from the bundle, not from the test's class path, so its methods
            // must be called by reflection.
            Method getImageDescriptor = plugin.loadClass(ServerExportPlugin.class.getName())
                    .getMethod("getImageDescriptor", String.class);
            // The method is static, so it is invoked with a null receiver.
            Object descriptor = getImageDescriptor.invoke(null, "export_wiz.gif");
            System.out.println("export_wiz.gif: " + descriptor);
            assertEquals("URLImageDescriptor(platform:/plugin/com.velrerix.server.ide.export/icons/export_wiz.gif)",
                    String.valueOf(descriptor));
        } finally {
            // Runs in finally, so a failed check still shuts the framework down; waitForStop
            // limits the wait to 10 seconds.
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    private static boolean isBundle(File jar) throws IOException {
        // True only when the jar has a manifest that names Bundle-SymbolicName; the jar is closed
        // in every case.
        try (JarFile file = new JarFile(jar)) {
            Manifest manifest = file.getManifest();
            return manifest != null && manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME) != null;
        }
    }

    /** The jar with the manifest Eclipse's build generates for a library served without one. */
    private static InputStream wrap(File jar, String symbolicName, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarFile file = new JarFile(jar)) {
            // A TreeSet keeps each package once, sorted; for example, an entry
            // org/w3c/css/sac/Parser.class with version 1.3.0 yields
            // org.w3c.css.sac;version=1.3.0.
            Set<String> packages = new TreeSet<>();
            for (JarEntry entry : Collections.list(file.entries())) {
                if (entry.getName().endsWith(".class")) {
                    packages.add(entry.getName().substring(0, entry.getName().lastIndexOf('/')).replace('/', '.')
                            + ";version=" + version);
                }
            }
            Manifest manifest = new Manifest();
            Attributes attributes = manifest.getMainAttributes();
            attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            // Bundle-ManifestVersion 2 makes the framework read the headers under the OSGi R4
            // rules.
            attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
            attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
            attributes.putValue(Constants.BUNDLE_VERSION, version);
            attributes.putValue(Constants.EXPORT_PACKAGE, String.join(",", packages));
            // The given manifest is written first, as META-INF/MANIFEST.MF.
            try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
                for (JarEntry entry : Collections.list(file.entries())) {
                    // The library's own manifest entry is skipped, or the jar would hold a second
                    // entry of that name.
                    if (!entry.getName().startsWith("META-INF/MANIFEST")) {
                        out.putNextEntry(new JarEntry(entry.getName()));
                        // Each entry is copied under its name only, so its timestamps and other
                        // metadata are not kept.
                        file.getInputStream(entry).transferTo(out);
                    }
                }
            }
        }
        // The whole jar is held in memory and handed to installBundle as a stream.
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
