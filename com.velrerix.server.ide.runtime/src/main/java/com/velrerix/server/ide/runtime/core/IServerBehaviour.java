package com.velrerix.server.ide.runtime.core;

import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;

import java.util.Map;

import org.eclipse.wst.server.core.IModule;

/**
 * A server's behaviour as the deployer uses it: its version handler, the identities of what it
 * deployed (by module id) and the module states it shows.
 */
public interface IServerBehaviour {

    IServerVersionHandler getVersionHandler();

    /**
     * Modules are keyed by module id. The connector bundle's entry is keyed by its URI string.
     */
    Map<String, DeploymentIdentity> getDeploymentIdentities();

    /**
     * A module array is a path from the top module down to the one whose state changed.
     */
    void onModuleStateChange(IModule[] module, int state);
}
