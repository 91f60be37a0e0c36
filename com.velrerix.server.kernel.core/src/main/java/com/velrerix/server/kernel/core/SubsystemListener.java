package com.velrerix.server.kernel.core;

/**
 * A SubSystemListener receives notification that a {@link Subsystem} has
 * changed state.
 * 
 */
public interface SubsystemListener {

    /**
     * Informs the listener of a state change to the given subsystem.
     * 
     * @param subsystem
     *            the change {@link Subsystem}.
     * @param newState
     *            the new {@link Subsystem.State} of the {@link Subsystem}.
     */
    void subSystemStateChange(Subsystem subsystem, Subsystem.State newState);
}
