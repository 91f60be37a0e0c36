package com.velrerix.server.web.dm;

import org.springframework.osgi.web.context.support.OsgiBundleXmlWebApplicationContext;

/**
 * The application context of a web module: Spring DM's OSGi web application context over the given configuration
 * locations. Its bundle context is read from the servlet context under {@link #BUNDLE_CONTEXT_ATTRIBUTE}.
 */
public class ServerOsgiBundleXmlWebApplicationContext extends OsgiBundleXmlWebApplicationContext {

    /**
     * The locations are set at construction, before any refresh reads them.
     */
    public ServerOsgiBundleXmlWebApplicationContext(String[] configLocations) {
        setConfigLocations(configLocations);
    }
}
