package com.velrerix.server.osgi.framework;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The running OSGi framework.
 */
public interface OsgiFramework {

    BundleContext getBundleContext();

    BundleInstaller getBundleInstaller();

    /**
     * @return the bundle that loaded the given class, or <code>null</code> if no bundle loaded it.
     */
    Bundle getClassBundle(Class<?> clazz);
}
