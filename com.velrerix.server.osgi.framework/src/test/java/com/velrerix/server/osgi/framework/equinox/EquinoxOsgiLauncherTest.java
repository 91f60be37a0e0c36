/*
 * Starts an Equinox framework over a temporary repository of three jars that hold only a manifest,
 * then installs bundles by symbolic name. test.user imports test.lib, which the repository exports
 * at 1.5. test.broken also imports test.missing, which no jar exports. Each test gets a freshly
 * started framework in @Before, and @After stops it, waiting up to ten seconds.
 */
package com.velrerix.server.osgi.framework.equinox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.framework.UnableToSatisfyDependenciesException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class EquinoxOsgiLauncherTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private OsgiFramework osgi;

    @Before
    public void start() throws Exception {
        File home = temp.getRoot();
        File repository = temp.newFolder("repository");
        // The range [1,2) admits test.lib 1.5, so installing test.user has to bring in second.jar.
        jar(new File(repository, "first.jar"), "test.user", "Import-Package: test.lib;version=\"[1,2)\"\n");
        jar(new File(repository, "second.jar"), "test.lib", "Export-Package: test.lib;version=1.5\n");
        jar(new File(repository, "third.jar"), "test.broken", "Import-Package: test.lib,test.missing\n");
        EquinoxOsgiConfiguration configuration = new EquinoxOsgiConfiguration(new File(home, "work").getPath(),
            new File(home, "installed").getPath(), home.getPath(), new String[] { repository.getPath() + "/{bundle}" });
        configuration.setConfigAreaPath(new File(home, "work/equinox-config").getPath());
        configuration.setInstallAreaPath(new File(home, "work/equinox-install").getPath());
        configuration.setClean(true);
        this.osgi = new EquinoxOsgiLauncher(configuration).start();
    }

    @After
    public void stop() throws Exception {
        // Bundle 0 is the system bundle, which is the Framework object itself.
        Framework framework = (Framework) this.osgi.getBundleContext().getBundle(0);
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    public void installsBundleWithTheBundleExportingItsImport() throws Exception {
        // The launcher must have registered the OsgiFramework as a service.
        assertNotNull(this.osgi.getBundleContext().getServiceReference(OsgiFramework.class.getName()));
        Bundle user = this.osgi.getBundleInstaller().installBundle("test.user");
        user.start();
        assertEquals(Bundle.ACTIVE, user.getState());
        // Relies on getBundles listing the system bundle, then test.user, then test.lib, in that
        // order.
        Bundle lib = this.osgi.getBundleContext().getBundles()[2];
        assertEquals("test.lib", lib.getSymbolicName());
        // Only resolved: starting test.user does not start the bundle it imports from.
        assertEquals(Bundle.RESOLVED, lib.getState());
    }

    @Test
    public void namesTheImportNoBundleExports() throws Exception {
        try {
            this.osgi.getBundleInstaller().installBundle("test.broken");
            fail();
        } catch (UnableToSatisfyDependenciesException e) {
            // The message has to name the package that no bundle exports.
            assertTrue(e.getMessage(), e.getMessage().contains("package 'test.missing'"));
        }
        // Only the system bundle is left, so a failed install leaves neither test.broken nor
        // test.lib behind.
        assertEquals(1, this.osgi.getBundleContext().getBundles().length);
    }

    private static void jar(File file, String symbolicName, String headers) throws Exception {
        // Each header line must end in a newline for java.util.jar.Manifest to read it; the
        // headers argument supplies its own.
        String text = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\n" + headers;
        new JarOutputStream(new FileOutputStream(file), new Manifest(new ByteArrayInputStream(text.getBytes("UTF-8")))).close();
    }
}
