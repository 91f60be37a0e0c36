/*
 * Runs the deployer's Spring XML context on a freshly cleaned Equinox framework rooted in a
 * temporary folder. The services the XML needs are registered as singletons before the definitions
 * are loaded and the context refreshed, so they can be resolved by name. Most are reflective
 * proxies that answer one method and return null for the rest. The tests drive the Deployer bean:
 * deploying and undeploying a plain bundle and a .par, updating and deleting a module resource,
 * refreshing a changed .par, rolling back failed deployments, and choosing a deployer for a
 * module. Jars and .par files are written on the fly into the temporary folder.
 */
package com.velrerix.server.deployer.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.concurrent.core.ThreadManager;
import com.velrerix.server.config.core.ConfigTree;
import com.velrerix.server.config.core.ConfigTreeFactory;
import com.velrerix.server.control.core.ControlExporter;
import com.velrerix.server.control.core.ControlHandle;
import com.velrerix.server.deployer.controls.Deployer;
import com.velrerix.server.deployer.core.DeploymentException;
import com.velrerix.server.deployer.core.Module;
import com.velrerix.server.deployer.core.ModuleDeployer;
import com.velrerix.server.kernel.core.BundleStarter;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.manifest.BundleManifest;
import com.velrerix.server.osgi.framework.equinox.EquinoxOsgiConfiguration;
import com.velrerix.server.osgi.framework.equinox.EquinoxOsgiLauncher;
import com.velrerix.server.profile.core.Profile;
import com.velrerix.server.serviceability.logging.internal.LoggingBootstrap;
import com.velrerix.server.serviceability.output.internal.ServiceabilityOutputBootstrap;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.packageadmin.PackageAdmin;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * Deploys through the deployer's context, joined by its own Spring XML, with the services it imports given by a
 * running framework and stand-ins.
 */
public class DeployerTest {

    /**
     * Gives each test a fresh home directory, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private OsgiFramework osgi;

    private GenericApplicationContext context;

    private Deployer deployer;

    private File home;

    /**
     * Logging has to be up before the framework and the context start, so their log entries reach
     * target/test-logs.
     */
    @Before
    public void start() throws Exception {
        this.home = this.temp.getRoot();
        ServiceabilityOutputBootstrap.start();
        LoggingBootstrap.start("target/test-logs", ServiceabilityOutputBootstrap.getDestinationRegistry(),
            ServiceabilityOutputBootstrap.getEntryPublisherFactory());
        File repository = this.temp.newFolder("repository");
        // The repository is searched with the pattern repository/{bundle}; it holds one bundle,
        // which exports org.springframework.osgi.context.
        jar(new File(repository, "dm.jar"), "test.dm", "Export-Package: org.springframework.osgi.context\n");
        EquinoxOsgiConfiguration configuration = new EquinoxOsgiConfiguration(new File(home, "work").getPath(),
            new File(home, "installed").getPath(), home.getPath(), new String[] { repository.getPath() + "/{bundle}" });
        configuration.setConfigAreaPath(new File(home, "work/equinox-config").getPath());
        // A clean start discards any framework state a previous run left in the work directory.
        configuration.setClean(true);
        this.osgi = new EquinoxOsgiLauncher(configuration).start();
        BundleContext bundleContext = this.osgi.getBundleContext();

        this.context = new GenericApplicationContext();
        Map<String, Object> services = new HashMap<String, Object>();
        services.put("osgiFramework", this.osgi);
        services.put("bundleContext", bundleContext);
        // The real PackageAdmin from the running framework, which the tests also use later to
        // check how packages are wired.
        services.put("packageAdmin", bundleContext.getService(bundleContext.getServiceReference(PackageAdmin.class.getName())));
        services.put("tracingService", stub(TracingService.class, null, null));
        // Any config tree created returns 10 from getIntValue, whatever key is asked for.
        services.put("configTreeFactory", stub(ConfigTreeFactory.class, "createConfigTree", stub(ConfigTree.class, "getIntValue", 10)));
        // Starts the bundle on the calling thread and returns a future that is already complete,
        // so the bundle is already active when deploy returns.
        services.put("bundleStarter", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleStarter.class },
            (proxy, method, args) -> {
                ((Bundle) args[0]).start();
                return CompletableFuture.completedFuture(null);
            }));
        // Every method returns a new, unstarted thread built from the first argument as its
        // Runnable and the second as its name.
        services.put("threadManager", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ThreadManager.class },
            (proxy, method, args) -> new Thread((Runnable) args[0], (String) args[1])));
        services.put("controlExporter", stub(ControlExporter.class, "exportControl", stub(ControlHandle.class, null, null)));
        Map<String, Object> bootstrap = new HashMap<String, Object>();
        bootstrap.put("getWorkDirectory", new File(home, "work").getPath());
        bootstrap.put("getPickUpDirectory", this.temp.newFolder("pickup").getPath());
        bootstrap.put("getHomeDirectory", home.getPath());
        // Methods are answered by name from the map above, so each one listed returns a path in
        // the temporary home and any other returns null.
        services.put("bootstrapConfiguration", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BootstrapConfiguration.class },
            (proxy, method, args) -> bootstrap.get(method.getName())));
        services.put("profile", stub(Profile.class, "waitUntilStarted", true));
        // An empty set, so StandardModuleDeployerSet falls back to the BundleDeployer, as the last
        // test shows.
        services.put("moduleDeployers", Collections.emptySet());
        services.put("deploymentListeners", Collections.emptySet());
        services.put("genericModuleContextCreatorService", new Object());
        for (Map.Entry<String, Object> service : services.entrySet()) {
            this.context.getBeanFactory().registerSingleton(service.getKey(), service.getValue());
        }
        // Loaded only after the singletons are registered and before refresh, so the definitions
        // find them.
        new XmlBeanDefinitionReader(this.context).loadBeanDefinitions(new ClassPathResource("META-INF/spring/deployer-context.xml"));
        this.context.refresh();
        // Fetching by type needs exactly one Deployer bean in the context.
        this.deployer = this.context.getBean(Deployer.class);
    }

    @After
    public void stop() throws Exception {
        // The context is closed before the framework is stopped. Bundle 0 is the system bundle,
        // and the test waits up to 10 seconds for it to stop.
        this.context.close();
        Framework framework = (Framework) this.osgi.getBundleContext().getBundle(0);
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    public void deploysAndUndeploysABundleAndAnApplication() throws Exception {
        File bundleJar = jar(this.temp.newFile("bundle.jar"), "test.bundle", "Bundle-Version: 1.2.0\n");
        // Deploy returns the module's identity as CompositeData; identity() joins its name and
        // version.
        assertEquals("test.bundle 1.2.0", identity(this.deployer.deploy(bundleJar.toURI().toString())));
        assertEquals(Bundle.ACTIVE, bundle("test.bundle").getState());
        assertEquals("Bundle", bundle("test.bundle").getHeaders().get("Module-Type"));
        this.deployer.undeploy("test.bundle", "1.2.0");
        assertNull(bundle("test.bundle"));

        // The .par holds test.a, exporting test.a, and test.b, importing it.
        File par = par("app.par", "Application-SymbolicName: test.app\nApplication-Version: 1\n", "Export-Package: test.a\n", "");
        assertEquals("test.app 1", identity(this.deployer.deploy(par.getPath())));
        // Modules are renamed as application-version-module, and the deployer adds a synthetic
        // context bundle named the same way.
        Bundle a = bundle("test.app-1-test.a");
        Bundle b = bundle("test.app-1-test.b");
        Bundle synthetic = bundle("test.app-1-test.app-synthetic.context");
        // Bundle states are single bits, so the AND equals ACTIVE only when all three bundles are
        // ACTIVE.
        assertEquals(Bundle.ACTIVE, a.getState() & b.getState() & synthetic.getState());
        PackageAdmin packageAdmin = this.context.getBean("packageAdmin", PackageAdmin.class);
        assertEquals(a, packageAdmin.getExportedPackage("test.a").getExportingBundle());
        // Exactly two bundles must be wired to test.a.
        assertEquals(2, packageAdmin.getExportedPackage("test.a").getImportingBundles().length);

        File resource = this.temp.newFile("resource.txt");
        // Copies the file into module test.b of the application at the given entry path.
        this.deployer.updateResource("test.app", "1", "test.b", resource.getPath(), "META-INF/resource.txt");
        assertNotNull(b.getEntry("META-INF/resource.txt"));
        this.deployer.deleteResource("test.app", "1", "test.b", "META-INF/resource.txt");
        assertNull(b.getEntry("META-INF/resource.txt"));
        try {
            this.deployer.deleteResource("test.app", "1", "test.none", "META-INF/MANIFEST.MF");
            fail();
        } catch (DeploymentException e) {
            // On failure the log must carry DE0005E with the name of the missing module.
            assertTrue(log(), log().contains("DE0005E test.none"));
        }

        long aModified = a.getLastModified();
        long bModified = b.getLastModified();
        // The pause makes sure a bundle that gets updated has a later last-modified time than the
        // one recorded.
        Thread.sleep(10);
        // Rewrites app.par over the same path, with a.jar built from the same headers and b.jar
        // gaining the entry changed.txt. Refresh must update b only, leaving a's timestamp
        // unchanged.
        par("app.par", "Application-SymbolicName: test.app\nApplication-Version: 1\n", "Export-Package: test.a\n", "", "changed.txt");
        this.deployer.refresh("test.app", "1");
        assertEquals(aModified, a.getLastModified());
        assertTrue(b.getLastModified() > bModified);
        assertNotNull(b.getEntry("changed.txt"));
        assertEquals(Bundle.ACTIVE, b.getState());

        this.deployer.undeploy("test.app", "1");
        // Undeploy removes every bundle the application installed, leaving the framework with two.
        assertEquals(2, this.osgi.getBundleContext().getBundles().length);
    }

    @Test
    public void applicationsThatCannotBeDeployedLeaveNothingInstalled() throws Exception {
        // The bundle count before any attempt, compared at the end to show that failed deployments
        // roll back.
        int bundles = this.osgi.getBundleContext().getBundles().length;
        try {
            // A .par with no Application-SymbolicName fails with DE0006E.
            this.deployer.deploy(par("noname.par", "Application-Version: 1\n", "", "").getPath());
            fail();
        } catch (DeploymentException e) {
            assertTrue(log(), log().contains("DE0006E"));
        }
        try {
            // Both modules export test.a. The message gives the application, its default version
            // 0, the package and both exporters.
            this.deployer.deploy(par("clash.par", "Application-SymbolicName: test.clash\n", "Export-Package: test.a\n",
                "Export-Package: test.a\n").getPath());
            fail();
        } catch (DeploymentException e) {
            assertTrue(log(), log().contains("DE0003E test.clash 0 test.a [test.a, test.b]"));
        }
        assertEquals(bundles, this.osgi.getBundleContext().getBundles().length);
    }

    @Test
    public void aDeployerInTheSetIsChosenOverTheDefaultBundleDeployer() throws Exception {
        // getFilename returns "bundle.jar"; every other method returns a manifest proxy whose
        // toManifest gives an empty Manifest.
        Module.ModuleData data = (Module.ModuleData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Module.ModuleData.class },
            (proxy, method, args) -> method.getName().equals("getFilename") ? "bundle.jar" : stub(BundleManifest.class, "toManifest", new Manifest()));
        Module module = (Module) stub(Module.class, "getModuleData", data);
        ModuleDeployer specialised = (ModuleDeployer) stub(ModuleDeployer.class, "canDeploy", true);
        // A deployer in the set whose canDeploy returns true is chosen over the default.
        assertSame(specialised, new StandardModuleDeployerSet(Collections.singleton(specialised)).determinePersonality(null, module));
        // With an empty set, the module gets the default BundleDeployer.
        assertTrue(new StandardModuleDeployerSet(Collections.<ModuleDeployer> emptySet()).determinePersonality(null, module) instanceof BundleDeployer);
    }

    /**
     * Returns the first installed bundle with that symbolic name, or null when there is none.
     */
    private Bundle bundle(String symbolicName) {
        for (Bundle bundle : this.osgi.getBundleContext().getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    private static String identity(javax.management.openmbean.CompositeData identity) {
        return identity.get("symbolicName") + " " + identity.get("version");
    }

    private String log() throws IOException {
        // Reads the whole log file as UTF-8, from the directory passed to LoggingBootstrap.
        return new String(Files.readAllBytes(new File("target/test-logs/log.log").toPath()), "UTF-8");
    }

    /** A .par of the modules test.a and test.b, where test.b imports test.a, with the headers given. */
    private File par(String name, String applicationHeaders, String aHeaders, String bHeaders, String... bEntries) throws IOException {
        // a.jar and b.jar are rewritten at the same paths on each call, and the .par is written
        // over any file of the same name.
        File a = jar(new File(this.temp.getRoot(), "a.jar"), "test.a", aHeaders);
        File b = jar(new File(this.temp.getRoot(), "b.jar"), "test.b", "Import-Package: test.a\n" + bHeaders, bEntries);
        File par = new File(this.temp.getRoot(), name);
        // The .par manifest carries the application headers; each module is stored as an entry
        // holding its jar's raw bytes.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(par), manifest(applicationHeaders))) {
            for (File module : new File[] { a, b }) {
                out.putNextEntry(new JarEntry(module.getName()));
                out.write(Files.readAllBytes(module.toPath()));
            }
        }
        return par;
    }

    private static File jar(File file, String symbolicName, String headers, String... entries) throws IOException {
        Manifest manifest = manifest("Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\n" + headers);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            // Each entry is written empty, with no content.
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
            }
        }
        return file;
    }

    private static Manifest manifest(String headers) throws IOException {
        // Manifest-Version is put first; each header string must end in a newline to be read as a
        // complete line.
        return new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + headers).getBytes("UTF-8")));
    }

    /** A stand-in whose method <code>name</code> returns <code>value</code>, and every other method null. */
    private static Object stub(Class<?> type, String name, Object value) {
        // A null name matches no method, so such a proxy returns null from every method.
        return Proxy.newProxyInstance(DeployerTest.class.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> method.getName().equals(name) ? value : null);
    }
}
