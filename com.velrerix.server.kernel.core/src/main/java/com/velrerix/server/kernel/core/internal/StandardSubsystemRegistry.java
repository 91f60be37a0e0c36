/*
 * Keeps the kernel's subsystems in a name-keyed map guarded by its own lock, and answers lookups
 * by name, by bundle and by class. Subsystems add themselves through registerSubsystem. The kernel
 * subsystem is also kept in its own field so installSubsystem can hand the work to it. A
 * primordial subsystem, set from outside, answers for classes no bundle loaded, and the single
 * SubsystemListenerManager takes both listener registrations and state reports.
 */
package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.kernel.core.KernelException;
import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.kernel.core.SubsystemListener;
import com.velrerix.server.osgi.framework.OsgiFramework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Holds the subsystems by name, in the order they registered. Installation is delegated to the kernel subsystem,
 * which registers itself first.
 */
final class StandardSubsystemRegistry implements ManagedSubsystemRegistry {

    private final OsgiFramework osgiFramework;

    private final SubsystemListenerManager subsystemListenerManager = new SubsystemListenerManager();

    /**
     * Insertion order is kept for getSubsystems and for the bundle search; registering a second
     * subsystem under an existing name replaces the first but keeps its old position.
     */
    private final Map<String, ManagedSubsystem> subsystems = new LinkedHashMap<String, ManagedSubsystem>();

    private volatile KernelSubsystem kernelSubsystem;

    private volatile ManagedSubsystem primordialSubsystem;

    StandardSubsystemRegistry(OsgiFramework osgiFramework) {
        this.osgiFramework = osgiFramework;
    }

    public OsgiFramework getOsgiFramework() {
        return this.osgiFramework;
    }

    public SubsystemListenerManager getSubsystemListenerManager() {
        return this.subsystemListenerManager;
    }

    public void registerSubsystem(ManagedSubsystem subsystem) {
        // Set outside the map lock; the field is volatile so installSubsystem on another thread
        // sees it.
        if (subsystem instanceof KernelSubsystem) {
            this.kernelSubsystem = (KernelSubsystem) subsystem;
        }
        synchronized (this.subsystems) {
            this.subsystems.put(subsystem.getName(), subsystem);
        }
    }

    public void unregisterSubsystem(ManagedSubsystem subsystem) {
        synchronized (this.subsystems) {
            // Removal is by name, so whatever subsystem is held under that name is removed.
            this.subsystems.remove(subsystem.getName());
        }
    }

    public void setPrimordialSubsystem(ManagedSubsystem primordial) {
        this.primordialSubsystem = primordial;
    }

    public Subsystem getKernelSubsystem() {
        return this.kernelSubsystem;
    }

    public Collection<Subsystem> getSubsystems() {
        synchronized (this.subsystems) {
            // A copy is returned so callers can iterate without holding the lock while others
            // register.
            return new ArrayList<Subsystem>(this.subsystems.values());
        }
    }

    public ManagedSubsystem getSubsystemByName(String name) {
        synchronized (this.subsystems) {
            return this.subsystems.get(name);
        }
    }

    /**
     * A class that no bundle loaded belongs to the primordial subsystem.
     */
    public ManagedSubsystem getSubsystemByClass(Class<?> clazz) {
        Bundle bundle = this.osgiFramework.getClassBundle(clazz);
        // Gives null when no primordial subsystem has been set.
        return bundle == null ? this.primordialSubsystem : getSubsystemByBundle(bundle);
    }

    public ManagedSubsystem getSubsystemByBundle(Bundle bundle) {
        synchronized (this.subsystems) {
            // Linear scan in registration order: the first subsystem whose list contains the
            // bundle wins, subsystems whose bundles are still null are skipped, and null means no
            // owner.
            for (ManagedSubsystem subsystem : this.subsystems.values()) {
                List<Bundle> bundles = subsystem.getBundles();
                if (bundles != null && bundles.contains(bundle)) {
                    return subsystem;
                }
            }
        }
        return null;
    }

    public void addSubsystemListener(SubsystemListener subsystemListener) {
        this.subsystemListenerManager.registerSubsystemListener(subsystemListener);
    }

    public Subsystem installSubsystem(String name) throws KernelException {
        // Needs the kernel subsystem to be registered first; before that the field is null.
        return this.kernelSubsystem.installSubsystem(name);
    }
}
