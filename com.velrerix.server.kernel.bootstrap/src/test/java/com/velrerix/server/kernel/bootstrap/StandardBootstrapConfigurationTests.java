/*
 * Builds a server home in a temporary folder with a given config/server.config, points the home
 * system property at it, and checks what StandardBootstrapConfiguration reads from it. The cases
 * are the defaults for an empty object, a relative directory resolved against home, and an
 * exception for a value of the wrong type.
 */
package com.velrerix.server.kernel.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velrerix.server.bootstrap.BootstrapConfigurationException;

public class StandardBootstrapConfigurationTests {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The home property is global to the JVM, so it is cleared after each test to keep it from
     * reaching other tests.
     */
    @After
    public void clearProperties() {
        System.clearProperty("com.velrerix.server.home");
    }

    /**
     * The canonical path is returned because the expected paths below are built from it, and a
     * temporary folder's path may differ from its canonical form.
     */
    private String createHome(String serverConfig) throws Exception {
        File home = this.folder.getRoot();
        File config = new File(home, "config");
        config.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(config, "server.config"));
        out.write(serverConfig.getBytes("UTF-8"));
        out.close();
        System.setProperty("com.velrerix.server.home", home.getPath());
        return home.getCanonicalPath();
    }

    @Test
    public void defaults() throws Exception {
        String home = createHome("{}");
        StandardBootstrapConfiguration configuration = new StandardBootstrapConfiguration();
        assertEquals(new File(home, "work").getPath(), configuration.getWorkDirectory());
        assertEquals(new File(home, "lib/java5-server.profile").getPath(), configuration.getOSGiProfileLocation());
        // Index 1 of the search paths is home joined with forward slashes, ending in the {bundle}
        // placeholder.
        assertEquals(home + "/repository/bundles/ext/{bundle}", configuration.getSearchPaths()[1]);
        assertEquals(2401, configuration.getOSGiConsolePort());
        assertTrue(configuration.isOsgiConsoleEnabled());
        assertTrue(configuration.getTraceLevels().isEmpty());
    }

    @Test
    public void relativeDirectoryResolvesAgainstHome() throws Exception {
        String home = createHome("{\"workDirectory\": \"w\"}");
        assertEquals(new File(home, "w").getPath(), new StandardBootstrapConfiguration().getWorkDirectory());
    }

    @Test(expected = BootstrapConfigurationException.class)
    public void wrongTypeThrows() throws Exception {
        // The console port is given as the string x rather than a number, so construction must
        // fail.
        createHome("{\"osgiConsole\": {\"port\": \"x\"}}");
        new StandardBootstrapConfiguration();
    }
}
