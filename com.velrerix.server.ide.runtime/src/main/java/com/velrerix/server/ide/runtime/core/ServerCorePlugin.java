package com.velrerix.server.ide.runtime.core;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The server runtime plug-in. It holds the connector bundle that commands such as Admin and Execute
 * deploy to a server before they use it.
 */
public class ServerCorePlugin extends Plugin {

    private static final String CONNECTOR_BUNDLE = "com.velrerix.server.management.remote.jar";

    /**
     * Set in start and cleared in stop, so getDefault returns null before start and after stop.
     */
    private static ServerCorePlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static ServerCorePlugin getDefault() {
        return plugin;
    }

    /**
     * The connector bundle's file in this plug-in; null if it cannot be found.
     */
    public URI getConnectorBundleUri() {
        try {
            URL entry = getBundle().getEntry(CONNECTOR_BUNDLE);
            // A missing entry gives null without calling FileLocator. Failures to make a file URL
            // or a URI also give null, so callers must check for it.
            return entry == null ? null : FileLocator.toFileURL(entry).toURI();
        } catch (IOException e) {
            return null;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
