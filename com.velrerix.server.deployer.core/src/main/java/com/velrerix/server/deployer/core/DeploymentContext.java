package com.velrerix.server.deployer.core;

import com.velrerix.server.common.math.Version;

/**
 * The application a module is deployed as part of.
 */
public interface DeploymentContext {

    /**
     * Names the application, not the module being deployed.
     */
    String getApplicationSymbolicName();

    Version getApplicationVersion();
}
