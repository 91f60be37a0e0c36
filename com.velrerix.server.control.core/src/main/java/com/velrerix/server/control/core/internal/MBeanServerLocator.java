package com.velrerix.server.control.core.internal;

import javax.management.MBeanServer;

/**
 * {@link MBeanServerLocator} defines the responsibility that all implementations must
 * perform in order to locate an available MBeanServer to register MBean services.
 */
public interface MBeanServerLocator {
	
	/**
	 * Attempts to locate and return the most appropriate MBeanServer.
	 * 
	 * @return an instance of an MBeanServer implemented as type MBeanServer
	 */
	MBeanServer locateDefaultMBeanServer();
}
