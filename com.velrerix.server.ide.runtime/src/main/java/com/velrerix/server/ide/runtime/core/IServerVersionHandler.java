/*
 * The deploy, ping, refresh, undeploy and update methods return commands typed by their result: a
 * DeploymentIdentity from either deploy, a Boolean from ping, and Void otherwise. Each command is
 * made for the behaviour passed in. One deploy method takes a workspace module, the other a bundle
 * given by URI, such as the connector bundle.
 */
package com.velrerix.server.ide.runtime.core;

import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;

import java.net.URI;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleFile;

/**
 * What differs between server versions: paths, start arguments and the commands that deploy to
 * and query a running server.
 */
public interface IServerVersionHandler {

    String[] getExcludedRuntimeProgramArguments(boolean starting);

    IPath getRuntimeBaseDirectory(IServer server);

    IServerCommand<DeploymentIdentity> getServerDeployCommand(IServerBehaviour serverBehaviour, IModule module);

    IServerCommand<DeploymentIdentity> getServerDeployCommand(IServerBehaviour serverBehaviour, URI connectorBundleUri);

    IServerCommand<Boolean> getServerPingCommand(IServerBehaviour serverBehaviour);

    IServerCommand<Void> getServerRefreshCommand(IServerBehaviour serverBehaviour, IModule module, String bundleSymbolicName);

    IServerCommand<Void> getServerUndeployCommand(IServerBehaviour serverBehaviour, IModule module);

    /**
     * The existing deployment identifies what to update. In the cluster's update command, a null
     * targetBundleSymbolicName is left out of the command line, and the target path is sent
     * quoted.
     */
    IServerCommand<Void> getServerUpdateCommand(IServerBehaviour serverBehaviour, IModule module, IModuleFile updatedFile,
            DeploymentIdentity existingDeployment, String targetBundleSymbolicName, String targetPath);

    String getUserLevelBundleRepositoryPath(IRuntime runtime);

    String getUserLevelLibraryRepositoryPath(IRuntime runtime);

    IStatus verifyInstallation(IPath installPath);
}
