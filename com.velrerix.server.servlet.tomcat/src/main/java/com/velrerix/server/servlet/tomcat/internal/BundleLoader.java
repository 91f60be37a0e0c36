/*
 * Gives Catalina a fixed, non-reloading loader whose class loader searches the web bundle. The
 * class loader's parent is the bootstrap loader, so core JDK classes come from there and every
 * other class and resource lookup falls through to the bundle. Repository, reload and
 * property-change calls are accepted and ignored. modified always reports false, so background
 * processing never sees a change to reload.
 */
package com.velrerix.server.servlet.tomcat.internal;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.catalina.Container;
import org.apache.catalina.Loader;
import org.osgi.framework.Bundle;

/**
 * A Catalina {@link Loader} whose class loader loads the web application's classes and resources from its bundle.
 */
final class BundleLoader implements Loader {

    private final ClassLoader classLoader;

    private Container container;

    BundleLoader(final Bundle bundle) {
        // A null parent means the bootstrap loader is asked first, and only its misses reach
        // findClass below.
        this.classLoader = new ClassLoader(null) {

            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                return bundle.loadClass(name);
            }

            @Override
            protected URL findResource(String name) {
                return bundle.getResource(name);
            }

            @Override
            @SuppressWarnings("unchecked")
            protected Enumeration<URL> findResources(String name) throws IOException {
                Enumeration<URL> resources = bundle.getResources(name);
                // Bundle.getResources returns null when nothing matches, but ClassLoader expects
                // an enumeration, so an empty one is returned instead.
                return resources == null ? Collections.<URL> emptyEnumeration() : resources;
            }
        };
    }

    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    public Container getContainer() {
        return this.container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    /**
     * Always reports parent-first loading; setDelegate below ignores its argument, so this value
     * never changes.
     */
    public boolean getDelegate() {
        return true;
    }

    public void setDelegate(boolean delegate) {
    }

    public String getInfo() {
        return getClass().getName();
    }

    public boolean getReloadable() {
        return false;
    }

    public void setReloadable(boolean reloadable) {
    }

    public boolean modified() {
        return false;
    }

    public void backgroundProcess() {
    }

    public void addRepository(String repository) {
    }

    public String[] findRepositories() {
        return new String[0];
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }
}
