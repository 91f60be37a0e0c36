package com.velrerix.server.ide.ec2.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The elastic cluster plug-in; its bundle holds the agent jar copied to the cluster's instances.
 */
public class Activator extends Plugin {

    /**
     * Set in start and cleared in stop, so getDefault returns null while the bundle is not
     * started.
     */
    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so callers stop getting the instance while it shuts down.
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }
}
