/*
 * Passes each OsgiApplicationContextCreator in the given set to the static
 * OsgiApplicationContextCreatorRegistry, and does so in the constructor, so creating this object
 * is the registration step.
 */
package com.velrerix.server.kernel.dm;

import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.util.Set;

import org.springframework.osgi.extender.OsgiApplicationContextCreator;

public final class OsgiApplicationContextCreatorRegistryConfigurer {

    private static final Tracer TRACER = TracerFactory.createTracer(OsgiApplicationContextCreatorRegistryConfigurer.class);

    public OsgiApplicationContextCreatorRegistryConfigurer(Set<OsgiApplicationContextCreator> contextCreators) {
        // An empty set registers nothing; each creator is traced at debug level just before it is
        // registered.
        for (OsgiApplicationContextCreator contextCreator : contextCreators) {
            TRACER.traceDebug("Registering OsgiApplicationContextCreator [%s].", contextCreator);
            OsgiApplicationContextCreatorRegistry.registerContextCreator(contextCreator);
        }
    }

}
