package com.velrerix.server.serviceability.tracing;

import com.velrerix.server.serviceability.tracing.internal.InternalTracerFactory;

public abstract class TracerFactory {

	/**
     * Create a trace for the class
     *
     * @param clazz The class.
     * @return A trace to trace activity with.
     */
    public static Tracer createTracer(Class<?> clazz) {
    	// Tracers are named after clazz.getName() and bind whatever accessor is set at this
    	// moment.
    	return InternalTracerFactory.createTracer(clazz);
    }
}
