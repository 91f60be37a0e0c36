package com.velrerix.server.deployer.core.event;

import com.velrerix.server.deployer.core.Module;

/**
 * Told when a module has been deployed and undeployed.
 */
public interface DeploymentListener {

    void deployed(Module module);

    void undeployed(Module module);
}
