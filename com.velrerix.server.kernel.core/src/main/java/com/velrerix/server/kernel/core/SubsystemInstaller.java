package com.velrerix.server.kernel.core;

/**
 * Services for installing new subsystems into the core of the server. The
 * SubsystemInstaller is a "write" counterpart to the SubsystemRegistry.
 * 
 */
public interface SubsystemInstaller {

    /**
     * Install a new Subsystem associated with the given filename.
     * <p>
     * 
     * The Subsystem will be defined and started synchronously. During startup,
     * {@link SubsystemListener#subSystemStateChange(Subsystem, Subsystem.State)} may be
     * called.
     * 
     * @param filename
     *            the filename of the Subsystem
     * 
     * @return the Subsystem corresponding to the installed Bundle
     * @throws KernelException
     *             if an error occurs creating the Subsystem
     */
    Subsystem installSubsystem(String filename) throws KernelException;

}
