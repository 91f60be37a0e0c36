/*
 * Gives a Spring OSGi application context only to bundles whose Module-Type header is exactly
 * "Bundle". Any other bundle gets null instead of a context.
 */
package com.velrerix.server.deployer.app.spring;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.DelegatedExecutionOsgiBundleApplicationContext;
import org.springframework.osgi.extender.OsgiApplicationContextCreator;

/**
 * {@link OsgiApplicationContextCreator} for GenericModule generic bundles. 
 *  
 */
final class GenericModuleOsgiApplicationContextCreator implements OsgiApplicationContextCreator {

    public DelegatedExecutionOsgiBundleApplicationContext createApplicationContext(BundleContext bundleContext) throws Exception {
        // Stays null for any bundle that fails the check.
        DelegatedExecutionOsgiBundleApplicationContext applicationContext = null;
        if (isGenericModuleBundle(bundleContext.getBundle())) {
            applicationContext = new GenericModuleOsgiBundleXmlApplicationContext();
            applicationContext.setBundleContext(bundleContext);
        }
        return applicationContext;
    }

    private boolean isGenericModuleBundle(Bundle bundle) {
        // The literal comes first, so the null returned for a missing or empty header yields
        // false. The match is case-sensitive, so "bundle" does not count.
        return "Bundle".equals(ApplicationBundleUtils.getModuleType(bundle));
    }

}
