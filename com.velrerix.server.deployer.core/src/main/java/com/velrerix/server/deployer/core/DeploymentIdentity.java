package com.velrerix.server.deployer.core;

import java.io.Serializable;

/**
 * The symbolic name and version a deployed application is known by.
 */
public interface DeploymentIdentity extends Serializable {

    /**
     * Serializable, so implementations need serializable fields.
     */
    String getSymbolicName();

    String getVersion();
}
