package com.velrerix.server.ide.runtime.internal.core;

import com.velrerix.server.ide.runtime.core.IServerBehaviour;
import com.velrerix.server.ide.runtime.core.IServerDeployer;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleFile;

/**
 * Runs the version handler's commands for each module and shows the outcome as the module's state.
 */
public class DefaultServerDeployer implements IServerDeployer {

    private final IServerBehaviour behaviour;

    public DefaultServerDeployer(IServerBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    public void deploy(IModule... modules) {
        for (IModule module : modules) {
            DeploymentIdentity identity = null;
            try {
                identity = behaviour.getVersionHandler().getServerDeployCommand(behaviour, module).execute();
            } catch (IOException e) {
            } catch (TimeoutException e) {
            }
            behaviour.onModuleStateChange(new IModule[] { module }, identity != null ? IServer.STATE_STARTED : IServer.STATE_UNKNOWN);
        }
    }

    /**
     * A deployed module is refreshed in place; one not deployed yet is deployed.
     */
    public void redeploy(IModule module) {
        DeploymentIdentity identity = behaviour.getDeploymentIdentities().get(module.getId());
        if (identity == null) {
            deploy(module);
            return;
        }
        try {
            behaviour.getVersionHandler().getServerRefreshCommand(behaviour, module, identity.getSymbolicName()).execute();
        } catch (IOException e) {
        } catch (TimeoutException e) {
        }
    }

    public void undeploy(IModule... modules) {
        for (IModule module : modules) {
            try {
                behaviour.getVersionHandler().getServerUndeployCommand(behaviour, module).execute();
            } catch (IOException e) {
            } catch (TimeoutException e) {
            }
            behaviour.onModuleStateChange(new IModule[] { module }, IServer.STATE_STOPPED);
        }
    }

    /**
     * Sends one changed static file to the deployed module, at its path in the module.
     */
    public void refreshStatic(IModule module, IModuleFile file) {
        DeploymentIdentity identity = behaviour.getDeploymentIdentities().get(module.getId());
        if (identity == null) {
            return;
        }
        try {
            behaviour.getVersionHandler().getServerUpdateCommand(behaviour, module, file, identity, null,
                    file.getModuleRelativePath().append(file.getName()).toString()).execute();
        } catch (IOException e) {
        } catch (TimeoutException e) {
        }
    }
}
