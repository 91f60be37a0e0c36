/*
 * Gives OsgiFramework callers the bundle context and the bundle installer passed in, and finds the
 * bundle whose class loader loaded a given class.
 */
package com.velrerix.server.osgi.framework.equinox;

import com.velrerix.server.osgi.framework.BundleInstaller;
import com.velrerix.server.osgi.framework.OsgiFramework;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The running framework: the system bundle's context and the installer over the repository.
 */
final class StandardOsgiFramework implements OsgiFramework {

    private final BundleContext bundleContext;

    private final BundleInstaller bundleInstaller;

    StandardOsgiFramework(BundleContext bundleContext, BundleInstaller bundleInstaller) {
        this.bundleContext = bundleContext;
        this.bundleInstaller = bundleInstaller;
    }

    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    public BundleInstaller getBundleInstaller() {
        return this.bundleInstaller;
    }

    /**
     * FrameworkUtil returns null when the class was not loaded by a bundle's class loader.
     */
    public Bundle getClassBundle(Class<?> clazz) {
        return FrameworkUtil.getBundle(clazz);
    }
}
