/*
 * Checks that the application descriptor parser accepts a name containing dots and hyphens, giving
 * version 0 when none is set, and rejects a missing name, an empty name segment or a malformed
 * version. It also checks that the scoper rewrites each module's manifest in place. Manifests are
 * built from header strings with the required leading headers added. Modules are reflective
 * proxies that hand back those same manifest objects, so the assertions read the scoper's edits
 * straight off them. Logging is started once for the class, before any test runs.
 */
package com.velrerix.server.deployer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.parse.DeployerBundleManifest;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.manifest.StandardBundleManifestFactory;
import com.velrerix.server.serviceability.logging.internal.LoggingBootstrap;
import com.velrerix.server.serviceability.output.internal.ServiceabilityOutputBootstrap;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application manifest's parser and the scoping of the modules it names.
 */
public class ApplicationManifestTest {

    private final StandardBundleManifestFactory factory = new StandardBundleManifestFactory();

    @BeforeClass
    public static void startLogging() throws Exception {
        // The output bootstrap has to start first, because its destination registry and entry
        // publisher factory are passed to the logging bootstrap.
        ServiceabilityOutputBootstrap.start();
        LoggingBootstrap.start("target/test-logs", ServiceabilityOutputBootstrap.getDestinationRegistry(),
            ServiceabilityOutputBootstrap.getEntryPublisherFactory());
    }

    @Test
    public void parserRejectsMissingOrBadNamesAndBadVersions() throws Exception {
        // With no Application-Version header, the version reads as "0".
        MultiBundleApplicationDescriptor descriptor = parse("Application-SymbolicName: a.b-c\n");
        assertEquals("a.b-c 0", descriptor.getSymbolicName() + " " + descriptor.getVersion());
        // The three cases are a version with no name, a name with an empty segment between dots,
        // and a version with a non-numeric second part. Each message must end with one of the
        // three phrases checked below.
        for (String headers : new String[] { "Application-Version: 1\n", "Application-SymbolicName: a..b\n",
            "Application-SymbolicName: a\nApplication-Version: 1.x\n" }) {
            try {
                parse(headers);
                fail(headers);
            } catch (DeploymentException e) {
                assertTrue(e.getMessage(), e.getMessage().matches(".*(missing|invalid syntax|version invalid)"));
            }
        }
    }

    @Test
    public void scoperRenamesModulesAndLimitsTheirExportsToTheApplication() throws Exception {
        BundleManifest a = manifest("Bundle-SymbolicName: a\nExport-Package: p;version=1\nImport-Package: q,p\n");
        BundleManifest b = manifest("Bundle-SymbolicName: b;singleton:=true\nImport-Package: p\nRequire-Bundle: a,other\n");
        // The application app at version 2 gives the scope "app-2", which becomes the prefix of
        // each module's new symbolic name.
        new ApplicationScoper(Arrays.asList(module(a), module(b)), parse("Application-SymbolicName: app\nApplication-Version: 2\n"),
            this.factory).scope();
        assertEquals("app-2-a", a.getBundleSymbolicName().getSymbolicName());
        // The export gains the scope attribute and makes it mandatory, so only imports that carry
        // the same scope can match it.
        assertEquals("p;version=\"1\";module_scope=\"app-2\";mandatory:=\"module_scope\"", a.getExportPackageHeader().toString());
        // Only p gets the scope attribute, because a module in the application exports it; q is
        // left as written.
        assertEquals("q,p;module_scope=\"app-2\"", a.getImportPackageHeader().toString());
        assertEquals("app-2-b", b.getBundleSymbolicName().getSymbolicName());
        // Renaming keeps the singleton directive.
        assertTrue(b.getBundleSymbolicName().isSingleton());
        assertEquals("p;module_scope=\"app-2\"", b.getImportPackageHeader().toString());
        // The required bundle a is renamed because it belongs to the application, while other,
        // which does not, stays as given.
        assertEquals("app-2-a", b.getRequireBundleHeader().getRequiredBundles().get(0).getBundleSymbolicName());
        assertEquals("other", b.getRequireBundleHeader().getRequiredBundles().get(1).getBundleSymbolicName());
        assertEquals("app-2", b.getModuleScope());
    }

    private static MultiBundleApplicationDescriptor parse(String headers) throws DeploymentException {
        // Manifest-Version is put first, ahead of the headers under test.
        return new MultiBundleApplicationDescriptorParser().parse(new DeployerBundleManifest(new StringReader("Manifest-Version: 1.0\n" + headers)));
    }

    private BundleManifest manifest(String headers) {
        return this.factory.createBundleManifest(new StringReader("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" + headers));
    }

    /**
     * The ModuleData proxy returns the manifest from every method, and the Module proxy returns
     * that data from every method, so any call the scoper makes reaches the manifest.
     */
    private static Module module(BundleManifest manifest) {
        Object data = Proxy.newProxyInstance(Module.class.getClassLoader(), new Class<?>[] { Module.ModuleData.class },
            (proxy, method, args) -> manifest);
        return (Module) Proxy.newProxyInstance(Module.class.getClassLoader(), new Class<?>[] { Module.class }, (proxy, method, args) -> data);
    }
}
