package com.velrerix.server.ide.manifest.core;

import org.eclipse.core.runtime.Plugin;

/**
 * The manifest plug-in: gives the manager that reads the bundle projects' manifests.
 */
public class BundleManifestCorePlugin extends Plugin {

    /**
     * One manager is shared by all callers and exists before the plug-in starts.
     */
    private static final BundleManifestManager MANAGER = new BundleManifestManager();

    public static BundleManifestManager getBundleManifestManager() {
        return MANAGER;
    }
}
