/*
 * Contract for looking up a subsystem's descriptor by its name, which may fail with a kernel
 * exception.
 */
package com.velrerix.server.kernel.core.internal.install;

import com.velrerix.server.kernel.core.KernelException;

/**
 * Resolves subsystem descriptors by name
 * 
 *
 */
public interface SubsystemResolver {

    public SubsystemDescriptor resolveSubsystemDescriptor(String subsystemName) throws KernelException;

}
