package com.velrerix.server.ide.runtime.core;

import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;
import com.velrerix.server.management.remote.Bundle;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleFile;

/**
 * What differs between server versions: paths, start arguments, the management names and the
 * commands that deploy to, query and stop a running server.
 */
public interface IServerVersionHandler {

    IStatus canAddModule(IModule module);

    String getConfigPath(IRuntime runtime);

    String getProfilePath(IRuntime runtime);

    String getDeployerMBeanName();

    String getRecoveryMonitorMBeanName();

    String getShutdownMBeanName();

    String[] getExcludedRuntimeProgramArguments(boolean starting);

    IPath getRuntimeBaseDirectory(IServer server);

    String getRuntimeClass();

    List<IRuntimeClasspathEntry> getRuntimeClasspath(IPath installPath);

    String[] getRuntimeProgramArguments(IServerBehaviour serverBehaviour);

    String[] getRuntimeVMArguments(IServerBehaviour serverBehaviour, IPath installPath, IPath configPath, IPath deployPath);

    IServerCommand<Map<Long, Bundle>> getServerBundleAdminCommand(IServerBehaviour serverBehaviour);

    IServerCommand<String> getServerBundleAdminExecuteCommand(IServerBehaviour serverBehaviour, String command);

    IServerCommand<DeploymentIdentity> getServerDeployCommand(IServerBehaviour serverBehaviour, IModule module);

    IServerCommand<DeploymentIdentity> getServerDeployCommand(IServerBehaviour serverBehaviour, URI connectorBundleUri);

    IServerCommand<Boolean> getServerPingCommand(IServerBehaviour serverBehaviour);

    IServerCommand<Void> getServerRefreshCommand(IServerBehaviour serverBehaviour, IModule module, String bundleSymbolicName);

    IServerCommand<Void> getServerShutdownCommand(IServerBehaviour serverBehaviour);

    IServerCommand<Void> getServerUndeployCommand(IServerBehaviour serverBehaviour, IModule module);

    IServerCommand<Void> getServerUpdateCommand(IServerBehaviour serverBehaviour, IModule module, IModuleFile updatedFile,
            DeploymentIdentity existingDeployment, String targetBundleSymbolicName, String targetPath);

    String getUserLevelBundleRepositoryPath(IRuntime runtime);

    String getUserLevelLibraryRepositoryPath(IRuntime runtime);

    IStatus verifyInstallation(IPath installPath);

    void preStartup(IServerBehaviour serverBehaviour);
}
