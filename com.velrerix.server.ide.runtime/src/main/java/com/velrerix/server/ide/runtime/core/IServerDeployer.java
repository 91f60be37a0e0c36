package com.velrerix.server.ide.runtime.core;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.IModuleFile;

/**
 * Deploys modules to a running server and keeps them up to date.
 */
public interface IServerDeployer {

    void deploy(IModule... modules);

    /**
     * A redeploy replaces a module already on the running server.
     */
    void redeploy(IModule module);

    void undeploy(IModule... modules);

    /**
     * This pushes one changed file of a deployed module without redeploying the module.
     */
    void refreshStatic(IModule module, IModuleFile file);
}
