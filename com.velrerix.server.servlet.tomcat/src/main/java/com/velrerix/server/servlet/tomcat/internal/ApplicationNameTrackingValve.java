package com.velrerix.server.servlet.tomcat.internal;

import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.EntryExitTraceLevel;
import com.velrerix.server.serviceability.tracing.TracingService;
import com.velrerix.server.servlet.core.DeployedWebApplicationNamesRegistry;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * For each request, sets the tracing application name from the deployed-name registry, keyed by
 * the request's context path.
 */
public class ApplicationNameTrackingValve extends ValveBase {

    private final TracingService tracingService;

    private final DeployedWebApplicationNamesRegistry deployedWebApplicationNamesRegistry;

    public ApplicationNameTrackingValve(TracingService tracingService,
        DeployedWebApplicationNamesRegistry deployedWebApplicationNamesRegistry) {

        this.tracingService = tracingService;
        this.deployedWebApplicationNamesRegistry = deployedWebApplicationNamesRegistry;
    }

    @EntryExitTraceLevel(Level.VERBOSE)
    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {

        // The root context has an empty context path; it is registered as "/".
        String contextPath = request.getContextPath().length() == 0 ? "/" : request.getContextPath();
        this.tracingService.setCurrentApplicationName(this.deployedWebApplicationNamesRegistry.getWebApplicationName(contextPath));
        
        try {
            getNext().invoke(request, response);
        } finally {
            // Cleared once the downstream valves return or throw, so the name is set only around this
            // request's processing on this thread.
            this.tracingService.setCurrentApplicationName(null);
        }
    }
}
