/*
 * Records the application name bound to the current thread and passes deployment and undeployment
 * events on to the accessor registered with InternalTracerFactory. The name is stored in an
 * InheritableThreadLocal, so the thread the name is set on, and threads it creates afterward, are
 * routed to that application's trace publisher.
 */
package com.velrerix.server.serviceability.tracing.internal;

import com.velrerix.server.serviceability.output.EntryFilter;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.util.Map;

/**
 * Tracks the application bound to the current thread and forwards application
 * deployment events to the entry publisher accessor.
 *
 */
public class StandardTracingService implements TracingService {

    private final InheritableThreadLocal<String> applicationNameThreadLocal;

    public StandardTracingService(EntryFilter traceEntryFilter, InheritableThreadLocal<String> applicationNameThreadLocal) {
        this.applicationNameThreadLocal = applicationNameThreadLocal;
    }

    public void setCurrentApplicationName(String applicationName) {
        // A null name sends later traces on this thread to the default publisher.
        this.applicationNameThreadLocal.set(applicationName);
    }

    public String getCurrentApplicationName() {
        return this.applicationNameThreadLocal.get();
    }

    public void applicationUndeployed(String applicationName) {
        // The accessor must already be registered through InternalTracerFactory, or this call
        // throws NullPointerException; the same holds for applicationDeployed.
        InternalTracerFactory.getEntryPublisherAccessor().applicationUndeployed(applicationName);
    }

    public void applicationDeployed(String applicationName, Map<String, Level> configuredLevels) {
        InternalTracerFactory.getEntryPublisherAccessor().applicationDeployed(applicationName, configuredLevels);
    }
}
