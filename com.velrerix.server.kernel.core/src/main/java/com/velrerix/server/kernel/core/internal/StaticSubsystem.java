package com.velrerix.server.kernel.core.internal;

import java.util.List;

import org.osgi.framework.Bundle;

/**
 * Its bundles are fixed at construction and it is marked installed at once, so starting it has
 * nothing left to do.
 */
public final class StaticSubsystem extends AbstractSubsystem {
    /**
     * Create a new {@link StaticSubsystem}.
     * 
     * @param registry the subsystem registry.
     * @param name the subsystem name.
     * @param bundles the bundles in the subsystem.
     */
    public StaticSubsystem(ManagedSubsystemRegistry registry,
        String name, List<Bundle> bundles) {
        super(registry, name);
        setBundles(bundles);
        setInstalled();
    }

    
    // A static subsystem has no start-up work of its own.
    @Override
    protected void doStart() {
    }
}
