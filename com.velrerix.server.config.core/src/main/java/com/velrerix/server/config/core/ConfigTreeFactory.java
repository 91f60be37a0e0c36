package com.velrerix.server.config.core;

import org.osgi.framework.BundleContext;

/**
 * Creates configuration trees from the user's config files or the owner bundle's defaults.
 */
public interface ConfigTreeFactory {

    /**
     * Creates the tree <code>name</code>, validated against the schemas in the bundle of <code>ownerContext</code>.
     */
    ConfigTree createConfigTree(String name, BundleContext ownerContext);
}
