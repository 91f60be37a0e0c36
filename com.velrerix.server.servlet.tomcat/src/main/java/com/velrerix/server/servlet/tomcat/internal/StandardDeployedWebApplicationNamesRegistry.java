/*
 * Keeps pairs of context path and application name in a concurrent map, so deployers can register
 * and unregister while request threads look names up. Registering a path again replaces its name,
 * and a null path or name throws.
 */
package com.velrerix.server.servlet.tomcat.internal;

import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The names of the deployed web applications, by context path.
 */
public final class StandardDeployedWebApplicationNamesRegistry implements DeployedWebApplicationNamesRegistry {

    private final Map<String, String> names = new ConcurrentHashMap<String, String>();

    public String getWebApplicationName(String contextPath) {
        return this.names.get(contextPath);
    }

    public void registerWebApplication(String contextPath, String webApplicationName) {
        this.names.put(contextPath, webApplicationName);
    }

    public void unregisterWebApplication(String contextPath) {
        this.names.remove(contextPath);
    }
}
