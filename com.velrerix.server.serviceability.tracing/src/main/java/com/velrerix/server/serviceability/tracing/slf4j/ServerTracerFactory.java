package com.velrerix.server.serviceability.tracing.slf4j;

import com.velrerix.server.serviceability.tracing.internal.InternalTracerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * <p>
 * Implementation of the SLF4J ILoggerFactory interface that returns loggers backed by the internal tracers.
 * </p>
 * 
 */
public class ServerTracerFactory implements ILoggerFactory {

    /**
     * Return a logger wrapping a tracer for the given name.
     * 
     * @param name The name of the logger.
     * @return A logger wrapping a tracer for the given name.
     */
    public Logger getLogger(String name) {
        // A new adapter is created on every call. Nothing is cached here.
        return new TracerToLoggerAdapter(name, InternalTracerFactory.createTracer(name));
    }
}
