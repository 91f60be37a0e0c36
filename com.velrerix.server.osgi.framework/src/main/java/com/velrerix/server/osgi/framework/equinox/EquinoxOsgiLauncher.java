package com.velrerix.server.osgi.framework.equinox;

import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.OsgiFramework;
import com.velrerix.server.osgi.framework.OsgiLauncher;
import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.osgi.provisioning.repository.BundleRepository;
import com.velrerix.server.osgi.provisioning.repository.BundleRepositoryFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Equinox through the OSGi launch API, registers the {@link OsgiFramework} as a service and, when asked, starts
 * the Equinox console with the console bundles taken from the repository.
 */
public class EquinoxOsgiLauncher implements OsgiLauncher {

    /** Gogo runtime first: the others need its command processor. */
    private static final String[] CONSOLE_BUNDLES = { "org.apache.felix.gogo.runtime", "org.apache.felix.gogo.command",
        "org.apache.felix.gogo.shell", "org.eclipse.equinox.console" };

    private static final String STATE_EXTENSION = "org.eclipse.osgi.compatibility.state";

    private final EquinoxOsgiConfiguration configuration;

    public EquinoxOsgiLauncher(EquinoxOsgiConfiguration configuration) {
        this.configuration = configuration;
    }

    public OsgiFramework start() throws Exception {
        // The first FrameworkFactory visible to this class's loader is used; next() throws
        // NoSuchElementException when none is on the class path.
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class, getClass().getClassLoader()).iterator().next();
        Framework framework = factory.newFramework(createProperties());
        // The system bundle context below comes from the started framework; the installer and the
        // service registration both use it.
        framework.start();
        BundleContext bundleContext = framework.getBundleContext();

        BundleRepository repository = BundleRepositoryFactory.createBundleRepository(this.configuration.getWorkDir(),
            this.configuration.getInstallPath(), this.configuration.getHomeDir(), this.configuration.getSearchPaths());
        BundleInstaller installer = new StandardBundleInstaller(bundleContext, repository);
        OsgiFramework osgiFramework = new StandardOsgiFramework(bundleContext, installer);
        // It is registered under the interface name without properties, so callers look it up by
        // OsgiFramework's name, as the test does.
        bundleContext.registerService(OsgiFramework.class.getName(), osgiFramework, null);

        // The system dump reads the framework's state through PlatformAdmin, which this framework extension adds.
        if (repository.findBySymbolicName(STATE_EXTENSION, new VersionRange("")) != null) {
            // installBundle installs the extension with the repository bundles it needs;
            // satisfyConstraints then resolves it and throws if it cannot be resolved.
            installer.satisfyConstraints(new Bundle[] { installer.installBundle(STATE_EXTENSION) });
        }

        if (this.configuration.isRunConsole()) {
            // Each bundle is started right after it is installed, so the array's order is the
            // start order; a bundle missing from the repository throws and start() fails.
            for (String symbolicName : CONSOLE_BUNDLES) {
                installer.installBundle(symbolicName).start();
            }
        }
        return osgiFramework;
    }

    private Map<String, String> createProperties() throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        // put skips null values, so an unset path is not passed to the framework at all.
        put(properties, "osgi.configuration.area", this.configuration.getConfigAreaPath());
        put(properties, "osgi.install.area", this.configuration.getInstallAreaPath());
        if (this.configuration.isClean()) {
            // Storage is cleaned only on the first init of this framework instance.
            properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        }
        if (this.configuration.getJavaProfilePath() != null) {
            // Equinox reads the profile only from a URL; the profile's bootdelegation replaces the default.
            properties.put("osgi.java.profile", new File(this.configuration.getJavaProfilePath()).toURI().toURL().toString());
            properties.put("osgi.java.profile.bootdelegation", "override");
        }
        // Classes a bundle neither imports nor finds are looked up in the boot class loader, as old bundles expect.
        properties.put("osgi.compatibility.bootdelegation", "true");
        if (this.configuration.isRunConsole()) {
            // Framework properties are strings, so the port is passed as text.
            properties.put("osgi.console", String.valueOf(this.configuration.getConsolePort()));
            // Without it the Gogo shell reads System.in and stops the framework when it ends.
            properties.put("gosh.args", "--nointeractive");
        }
        return properties;
    }

    private static void put(Map<String, String> properties, String key, String value) {
        if (value != null) {
            properties.put(key, value);
        }
    }
}
