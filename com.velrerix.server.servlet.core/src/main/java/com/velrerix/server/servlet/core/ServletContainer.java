package com.velrerix.server.servlet.core;

import java.io.File;

import org.osgi.framework.Bundle;

/**
 * The servlet container: creates, adds and removes the contexts of web applications.
 */
public interface ServletContainer {

    /**
     * Creates a context at the path over the web root, its classes loaded by the web bundle; it is not yet serving.
     */
    DynamicContext createContext(String contextPath, File webRoot, Bundle contextBundle, Bundle webBundle);

    /**
     * Adds and starts a context made by {@link #createContext}; returns false if it failed to start.
     */
    boolean addContext(DynamicContext context, Bundle webBundle);

    /**
     * Takes the same path as was given to createContext.
     */
    void removeContext(String contextPath);

    /**
     * Returns the packages whose types the container exposes to applications, which web bundles must import.
     */
    String[] getPackageNamesOfDependenciesThatContainApplicationExposedTypes();

    ServletContainerConfiguration getConfiguration();

    /**
     * The contexts currently known to the container.
     */
    Iterable<? extends Context> getContexts();
}
