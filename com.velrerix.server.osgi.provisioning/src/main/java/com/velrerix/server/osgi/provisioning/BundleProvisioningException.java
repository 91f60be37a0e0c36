package com.velrerix.server.osgi.provisioning;

/**
 * Thrown when a bundle or library cannot be read or stored.
 */
public class BundleProvisioningException extends RuntimeException {

    private static final long serialVersionUID = 4507409938455385171L;

    public BundleProvisioningException(String message, Throwable cause) {
        // The cause carries the underlying read or store failure.
        super(message, cause);
    }
}
