/*
 * Extends the public registry contract with package-internal operations: reaching the OSGi
 * framework, registering and removing subsystems, looking them up by name or class, managing
 * listeners, and setting the primordial subsystem.
 */
package com.velrerix.server.kernel.core.internal;

import com.velrerix.server.kernel.core.SubsystemRegistry;
import com.velrerix.server.osgi.framework.OsgiFramework;

interface ManagedSubsystemRegistry extends SubsystemRegistry {

    OsgiFramework getOsgiFramework();

    void registerSubsystem(ManagedSubsystem subsystem);

    void unregisterSubsystem(ManagedSubsystem subsystem);

    ManagedSubsystem getSubsystemByName(String name);

    ManagedSubsystem getSubsystemByClass(Class<?> clazz);

    SubsystemListenerManager getSubsystemListenerManager();

    void setPrimordialSubsystem(ManagedSubsystem primordial);
}
