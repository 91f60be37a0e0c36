package com.velrerix.server.kernel.core;

import java.util.Collection;

import org.osgi.framework.Bundle;

/**
 * <p>
 * This service allows clients to query the state of the Subsystems in the
 * server.
 * </p>
 * 
 */
public interface SubsystemRegistry extends SubsystemInstaller {

    /**
     * Obtain the {@link Subsystem} describing the core of the server.
     * 
     * @return the kernel {@link Subsystem}.
     */
    Subsystem getKernelSubsystem();

    /**
     * Gets a snapshot of the {@link Subsystem subsystems} found at the time of
     * this call.
     * 
     * @return a snapshot collection of {@link Subsystem subsystems}.
     */
    Collection<Subsystem> getSubsystems();

    /**
     * Obtain the {@link Subsystem} associated with a particular name.
     * 
     * @param subsystemName
     *            the name of the {@link Subsystem}.
     * 
     * @return the matching {@link Subsystem} instance or <code>null</code> if
     *         no {@link Subsystem} has been registered with the specified
     *         name.
     */
    Subsystem getSubsystemByName(String subsystemName);

    /**
     * Obtain the {@link Subsystem} associated with a particular classloader.
     * 
     * @param clazz
     *            a class loaded by a subsystem classloader.
     * @return a {@link Subsystem} or <code>null</code> if no subsystem has been
     *         registered against the classloader.
     */
    Subsystem getSubsystemByClass(Class<?> clazz);

    /**
     * Obtain the {@link Subsystem} to which a particular {@link Bundle}
     * belongs.
     * 
     * @param bundle
     *            the {@link Bundle} for which the {@link Subsystem} is required
     * @return the matching {@link Subsystem} instance or <code>null</code> if
     *         no {@link Subsystem} could be found.
     */
    Subsystem getSubsystemByBundle(Bundle bundle);

    /**
     * Add a {@link SubsystemListener} to be called when state changes occur in
     * the server.
     * 
     * @param subSystemListener
     *            the {@link SubsystemListener}.
     */
    void addSubsystemListener(SubsystemListener subSystemListener);

}
