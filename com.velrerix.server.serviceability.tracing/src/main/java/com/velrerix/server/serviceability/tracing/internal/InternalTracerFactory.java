package com.velrerix.server.serviceability.tracing.internal;

import com.velrerix.server.serviceability.tracing.Tracer;

public abstract class InternalTracerFactory {

    /**
     * Volatile so that an accessor set on one thread is seen by tracers created on another.
     */
    private static volatile EntryPublisherAccessor tracingComponentsAccessor;


    /**
     * Create a trace for the class
     *
     * @param clazz The class.
     * @return A trace to trace activity with.
     */
    public static Tracer createTracer(Class<?> clazz) {
        return createTracer(clazz.getName());
    }

	public static Tracer createTracer(String name) {
		// The accessor is captured now, so a tracer created while it is null never publishes
		// anything.
		return new StandardTracer(name, tracingComponentsAccessor);
	}

    static void setTracingComponentsAccessor(EntryPublisherAccessor tracingComponentsAccessor) {
        InternalTracerFactory.tracingComponentsAccessor = tracingComponentsAccessor;
    }

    static EntryPublisherAccessor getEntryPublisherAccessor() {
        return tracingComponentsAccessor;
    }
}
