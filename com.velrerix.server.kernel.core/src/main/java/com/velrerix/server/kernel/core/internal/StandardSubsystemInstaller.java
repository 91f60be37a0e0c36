package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.kernel.core.KernelException;
import com.velrerix.server.kernel.core.SubsystemInstaller;
import com.velrerix.server.kernel.core.internal.install.SubsystemDescriptor;
import com.velrerix.server.kernel.core.internal.install.SubsystemResolver;

/**
 * Default implementation of the {@link SubsystemInstaller} interface. Resolves subsystem details using the configured
 * {@link SubsystemResolver} and installs it into the configured {@link ManagedSubsystemRegistry}.
 * 
 */
class StandardSubsystemInstaller implements SubsystemInstaller {

    final SubsystemResolver subsystemResolver;

    final ManagedSubsystemRegistry subsystemRegistry;

    /**
     * Create a new {@link StandardSubsystemInstaller} instance for the given subsystem registry.
     * 
     * @param subsystemRegistry the subsystem registry
     * @param subsystemResolver subsystem resolver that will be used to resolve subsystem descriptors
     */
    StandardSubsystemInstaller(ManagedSubsystemRegistry subsystemRegistry, SubsystemResolver subsystemResolver) {
        this.subsystemRegistry = subsystemRegistry;
        this.subsystemResolver = subsystemResolver;
    }

    /**
     * {@inheritDoc}
     */
    public ManagedSubsystem installSubsystem(String name) throws KernelException {

        SubsystemDescriptor descriptor = subsystemResolver.resolveSubsystemDescriptor(name);
        // An unknown name is reported as null rather than as an exception, so callers must check
        // the result.
        if (descriptor == null) {
            return null;
        }

        StandardSubsystem subsystem = new StandardSubsystem(this.subsystemRegistry, descriptor.getName(),
            descriptor.getBundleDefinitions());
        // Bundles are installed before this method returns. A bundle failure propagates as
        // FatalKernelException and no subsystem is returned.
        subsystem.install();

        return subsystem;
    }
}
