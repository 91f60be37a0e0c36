package com.velrerix.server.osgi.framework;

/**
 * Launches an OSGi framework.
 */
public interface OsgiLauncher {

    /**
     * Returns the framework once it is running. Any failure is passed on as the thrown exception.
     */
    OsgiFramework start() throws Exception;
}
