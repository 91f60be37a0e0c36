/*
 * Wraps each JMX operation call, attribute read and attribute write in one pattern: remember the
 * tracing service's current application name, switch to the name captured at construction,
 * delegate to SpringModelMBean, and put the remembered name back in a finally block. Because the
 * restore is in finally, a thrown exception still leaves the thread's name as it was before the
 * call. The captured name comes from ServerMBeanExporter, so it is whichever application was
 * current when the MBean was made.
 */
package com.velrerix.server.kernel.dm;

import com.velrerix.server.serviceability.tracing.TracingService;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import org.springframework.jmx.export.SpringModelMBean;

/**
 * A model MBean that binds its application name for tracing while an operation or attribute access
 * runs, and restores the thread's previous name afterwards.
 */
final class ServerModelMBean extends SpringModelMBean {

    private final TracingService tracingService;

    private final String applicationName;

    ServerModelMBean(TracingService tracingService, String applicationName) throws MBeanException {
        this.tracingService = tracingService;
        this.applicationName = applicationName;
    }

    @Override
    public Object invoke(String opName, Object[] opArgs, String[] sig) throws MBeanException, ReflectionException {
        // Saved before switching, so a nested call on the same thread hands its caller's name back
        // rather than this MBean's.
        String previous = this.tracingService.getCurrentApplicationName();
        this.tracingService.setCurrentApplicationName(this.applicationName);
        try {
            return super.invoke(opName, opArgs, sig);
        } finally {
            this.tracingService.setCurrentApplicationName(previous);
        }
    }

    @Override
    public Object getAttribute(String attrName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        String previous = this.tracingService.getCurrentApplicationName();
        this.tracingService.setCurrentApplicationName(this.applicationName);
        try {
            return super.getAttribute(attrName);
        } finally {
            this.tracingService.setCurrentApplicationName(previous);
        }
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
        ReflectionException {
        String previous = this.tracingService.getCurrentApplicationName();
        this.tracingService.setCurrentApplicationName(this.applicationName);
        try {
            super.setAttribute(attribute);
        } finally {
            this.tracingService.setCurrentApplicationName(previous);
        }
    }
}
