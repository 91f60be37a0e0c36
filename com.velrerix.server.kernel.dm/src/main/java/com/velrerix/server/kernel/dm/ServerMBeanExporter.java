/*
 * Makes Spring's exporter build ServerModelMBean instances in place of its default model MBean,
 * each given the tracing service and the application name current on the thread when the MBean is
 * created.
 */
package com.velrerix.server.kernel.dm;

import com.velrerix.server.serviceability.tracing.TracingService;

import javax.management.MBeanException;
import javax.management.modelmbean.ModelMBean;

import org.springframework.jmx.export.MBeanExporter;

public final class ServerMBeanExporter extends MBeanExporter {

    private final TracingService tracingService;

    ServerMBeanExporter(TracingService tracingService) {
        this.tracingService = tracingService;
    }

    @Override
    protected ModelMBean createModelMBean() throws MBeanException {
        return new ServerModelMBean(this.tracingService, this.tracingService.getCurrentApplicationName());
    }
}
