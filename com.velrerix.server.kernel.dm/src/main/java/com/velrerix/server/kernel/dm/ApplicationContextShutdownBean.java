/*
 * Logs, at info level through the class's tracer, the display name of each closing context; the
 * listener's type parameter makes Spring deliver only ContextClosedEvent to it.
 */
package com.velrerix.server.kernel.dm;

import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Registered in every bundle's context; traces that context's shutdown.
 */
final class ApplicationContextShutdownBean implements ApplicationListener<ContextClosedEvent> {

    private static final Tracer TRACER = TracerFactory.createTracer(ApplicationContextShutdownBean.class);

    public void onApplicationEvent(ContextClosedEvent event) {
        TRACER.traceInfo("Application context '%s' closed.", event.getApplicationContext().getDisplayName());
    }
}
