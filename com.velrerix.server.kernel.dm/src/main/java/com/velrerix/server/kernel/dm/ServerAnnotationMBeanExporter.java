/*
 * A Spring annotation MBean exporter that builds a ServerModelMBean for each MBean it creates,
 * passing in the tracing service.
 */
package com.velrerix.server.kernel.dm;

import com.velrerix.server.serviceability.tracing.TracingService;

import javax.management.MBeanException;
import javax.management.modelmbean.ModelMBean;

import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

public final class ServerAnnotationMBeanExporter extends AnnotationMBeanExporter  {
    
    private final TracingService tracingService;

    ServerAnnotationMBeanExporter(TracingService tracingService) {
        this.tracingService = tracingService;
    }
    
    @Override
    protected ModelMBean createModelMBean() throws MBeanException {
        // The application name is fetched from the tracing service on every call, so each MBean
        // gets the name current when it is created.
        return new ServerModelMBean(this.tracingService, this.tracingService.getCurrentApplicationName());
    }   
}
