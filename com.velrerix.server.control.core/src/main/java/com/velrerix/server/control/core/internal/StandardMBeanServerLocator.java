/*
 * Finds an MBean server through Spring's JmxUtils lookup. Any MBeanServerNotFoundException from
 * that lookup is rethrown as a FatalControlException.
 */
package com.velrerix.server.control.core.internal;

import com.velrerix.server.control.core.diagnostics.FatalControlException;

import javax.management.MBeanServer;

import org.springframework.jmx.MBeanServerNotFoundException;
import org.springframework.jmx.support.JmxUtils;

public class StandardMBeanServerLocator implements MBeanServerLocator {

    public MBeanServer locateDefaultMBeanServer() {
        try {
            return JmxUtils.locateMBeanServer();
        } catch (MBeanServerNotFoundException e) {
            // The Spring lookup exception is passed on as the cause.
            throw new FatalControlException("Unable to locate MBean server", e);
        }
    }

}
