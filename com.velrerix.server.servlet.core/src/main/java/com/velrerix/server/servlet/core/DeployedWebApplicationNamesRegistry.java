package com.velrerix.server.servlet.core;

/**
 * The names of the deployed web applications by their context path.
 */
public interface DeployedWebApplicationNamesRegistry {

    /**
     * Returns the name registered for the context path, or <code>null</code> if there is none.
     */
    String getWebApplicationName(String contextPath);

    /**
     * The tracking valve looks up the root context as "/", not the empty path.
     */
    void registerWebApplication(String contextPath, String webApplicationName);

    void unregisterWebApplication(String contextPath);
}
