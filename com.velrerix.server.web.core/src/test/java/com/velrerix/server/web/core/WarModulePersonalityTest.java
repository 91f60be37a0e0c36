/*
 * Tests WarModulePersonality with collaborators built by TestModules.stub, which answer only the
 * methods named. The first test lays out a WAR directory holding class and library packages. It
 * checks the Import-Package entries and Bundle-Class-Path that transform writes into the manifest.
 * The second test checks how the context path follows the Web-ContextPath header and the file
 * name.
 */
package com.velrerix.server.web.core;

import static com.velrerix.server.web.core.TestModules.moduleData;
import static com.velrerix.server.web.core.TestModules.stub;
import static org.junit.Assert.assertEquals;

import com.velrerix.server.deployer.core.DeploymentContext;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.StandardBundleManifestFactory;
import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;
import com.velrerix.server.servlet.core.ServletContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

public class WarModulePersonalityTest {

    /**
     * The stubbed bundle's getHeaders returns this very table, so a header put here is seen by
     * later calls on the personality.
     */
    private final Hashtable<String, String> headers = new Hashtable<String, String>();

    @Test
    public void transformImportsTheContainersAndTheSystemBundlesPackagesButNotThoseTheWarHolds() throws Exception {
        // The temporary directory's name carries a random suffix, so the module is given the file
        // name shop.war separately.
        File war = Files.createTempDirectory("shop.war").toFile();
        new File(war, "WEB-INF/classes/test/web").mkdirs();
        new File(war, "WEB-INF/lib").mkdirs();
        // helper.jar holds only the directory entries test/ and test/helper/. That is enough for
        // the test to expect test.helper among the WAR's own packages and not imported.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(war, "WEB-INF/lib/helper.jar")))) {
            jar.putNextEntry(new JarEntry("test/"));
            jar.putNextEntry(new JarEntry("test/helper/"));
        }
        // Packages the framework exports: org.slf4j in two versions, test.web and test.helper,
        // which the WAR itself holds, and others. The expected imports keep only org.w3c.dom and
        // org.slf4j (at 1.5.5) from this list.
        Object packageAdmin = stub(PackageAdmin.class, "getExportedPackages", new ExportedPackage[] { export("org.w3c.dom", "0.0.0"),
            export("org.slf4j", "1.6.0"), export("org.slf4j", "1.5.5"), export("test.web", "0.0.0"), export("test.helper", "0.0.0"),
            export("org.eclipse.osgi.util", "1.1.0"), export("com.velrerix.server.bootstrap", "0.0.0") });
        // getService on the bundle context returns the PackageAdmin proxy for any reference passed
        // to it.
        OsgiFramework osgi = stub(OsgiFramework.class, "getBundleContext", stub(BundleContext.class, "getService", packageAdmin));
        BundleManifest manifest = new StandardBundleManifestFactory().createBundleManifest();

        personality(osgi, module("shop.war", war, manifest)).transform();

        // A TreeMap sorts the imports by the text of each package list, so the expected string
        // does not depend on the order of the manifest's imports.
        Map<String, String> imports = new TreeMap<String, String>();
        for (BundleManifest.ImportPackageHeader.PackageImport packageImport : manifest.getImportPackageHeader().getPackageImports()) {
            imports.put(packageImport.getPackageNames().toString(), packageImport.getAttributes().get("version"));
        }
        // javax.servlet comes from the container stub's package names, and
        // com.velrerix.server.web.dm is also expected, both without a version attribute. The
        // exported versions appear as exact ranges such as [1.5.5,1.5.5].
        assertEquals("{[com.velrerix.server.web.dm]=null, [javax.servlet]=null, [org.slf4j]=[1.5.5,1.5.5], [org.w3c.dom]=[0,0]}",
            imports.toString());
        // The expected class path: the bundle root first, then WEB-INF/classes, then the jar in
        // WEB-INF/lib.
        assertEquals("[., WEB-INF/classes, WEB-INF/lib/helper.jar]", manifest.getBundleClassPath().toString());
    }

    @Test
    public void theContextPathIsTheWebContextPathHeaderElseTheFileName() throws Exception {
        // No file or manifest is needed for the context path. Worked cases: shop.war with no
        // header gives /shop, "store" gives /store, and "/shop/admin" is kept as it is.
        WarModulePersonality personality = personality(null, module("shop.war", null, null));
        assertEquals("/shop", personality.getContextPath());
        this.headers.put("Web-ContextPath", "store");
        assertEquals("/store", personality.getContextPath());
        this.headers.put("Web-ContextPath", "/shop/admin");
        assertEquals("/shop/admin", personality.getContextPath());
    }

    private WarModulePersonality personality(OsgiFramework osgi, Module module) {
        // Only the container's exposed-types method gets an answer. The names registry, deployment
        // context and bundle starter answer null, false or 0 to every method.
        return new WarModulePersonality(osgi, new StandardBundleManifestFactory(), stub(ServletContainer.class,
            "getPackageNamesOfDependenciesThatContainApplicationExposedTypes", new String[] { "javax.servlet" }), module,
            stub(DeployedWebApplicationNamesRegistry.class), stub(DeploymentContext.class), stub(BundleStarter.class));
    }

    private Module module(String filename, File file, BundleManifest manifest) {
        // The module answers getBundle and getModuleData. Its attributes go into a fresh map that
        // the test never reads.
        return stub(Module.class, "getBundle", stub(Bundle.class, "getHeaders", this.headers), "getModuleData",
            moduleData(filename, file, manifest, new HashMap<String, Object>()));
    }

    private static ExportedPackage export(String name, String version) {
        return stub(ExportedPackage.class, "getName", name, "getVersion", new Version(version));
    }
}
