/*
 * Supplies fixed settings and command objects for a server runtime that runs on a remote cluster
 * machine. The remote paths, the shell start, stop and debug commands, and the remote agent
 * location are all built from the one hard-coded base directory returned by
 * getRuntimeBaseDirectory. The shell commands also prepend the fixed Java home. Local paths are
 * built instead under the given IRuntime location. Each command factory casts the given behaviour
 * to ElasticClusterServerBehaviour, and the class keeps no instance state, so its methods may be
 * called in any order.
 */
package com.velrerix.server.ide.ec2.internal.core;

import com.velrerix.server.ide.ec2.core.Activator;
import com.velrerix.server.ide.ec2.core.IElasticClusterServerVersionHandler;
import com.velrerix.server.ide.ec2.internal.core.command.ElasticClusterAdminServerCommand;
import com.velrerix.server.ide.ec2.internal.core.command.ElasticClusterDeployCommand;
import com.velrerix.server.ide.ec2.internal.core.command.ElasticClusterExecuteServerCommand;
import com.velrerix.server.ide.ec2.internal.core.command.ElasticClusterGenericDeployCommand;
import com.velrerix.server.ide.ec2.internal.core.command.ElasticClusterPingCommand;
import com.velrerix.server.ide.ec2.internal.core.command.ElasticClusterRefreshCommand;
import com.velrerix.server.ide.ec2.internal.core.command.ElasticClusterUndeployCommand;
import com.velrerix.server.ide.ec2.internal.core.command.ElasticClusterUpdateCommand;
import com.velrerix.server.ide.runtime.core.IServerBehaviour;
import com.velrerix.server.ide.runtime.core.IServerVersionHandler;
import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;
import com.velrerix.server.management.remote.Bundle;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleFile;

/**
 * @see IServerVersionHandler
 */
@SuppressWarnings("restriction")
public class ElasticClusterServer10Handler implements IServerVersionHandler, IElasticClusterServerVersionHandler {
    /**
     * The same jar name is resolved inside this plug-in bundle by getLocalAgentName and under the
     * remote base directory by getRemoteAgentName, so both copies must carry this name.
     */
    private static final String AGENT_NAME = "com.velrerix.server.agent-1.0.2.RELEASE.jar";
    /**
     * Image identifiers are returned unchanged by getUsAmi and getEuAmi.
     */
    private static final String US_AMI = "ami-60b55309";
    private static final String EU_AMI = "ami-aac6eede";

    
    
    /**
     * Every module is accepted without inspection.
     */
    public IStatus canAddModule(IModule module) {
        return Status.OK_STATUS;
    }

    public String getConfigPath(IRuntime runtime) {
        // For example, a runtime at /srv/rt yields /srv/rt/config/server.config, because
        // IPath.append adds each segment with a separator.
        return runtime.getLocation().append("config").append("server.config").toString();
    }

    public String getDebugCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append("JAVA_HOME=").append(getJavaHome());
        // The base directory is rendered twice, once for the script and once for the log file. The
        // script gets the literal arguments "-debug 443", its output is appended to the log, and
        // the trailing & runs it in the background.
        builder.append(" exec ").append(getRuntimeBaseDirectory(null).toString()).append("/bin/startup.sh -debug 443 >> ").append(getRuntimeBaseDirectory(null).toString()).append("/serviceability/system.out.log &");
        return builder.toString();
    }

    public String getDeployerMBeanName() {
        return null;
    }

    public String getEuAmi(){
        return EU_AMI;
    }
    
    /**
     * {@inheritDoc}
     */
    public String[] getExcludedRuntimeProgramArguments(boolean starting) {
        // An empty array rather than null lets callers iterate without a null check.
        return new String[0];
    }

    public String getJavaHome() {
        return "/usr/lib/jvm/java-6-sun-1.6.0.10";
    }

    public String getLocalAgentName() {
        try {
            // FileLocator.toFileURL extracts the bundle entry to the file system when needed and
            // returns a file: URL for it.
            URL installUrl = FileLocator.toFileURL(Activator.getDefault().getBundle().getEntry(AGENT_NAME));

            if (installUrl == null) {
                return null;
            }

            // The five-character "file:" scheme is dropped, so "file:/home/u/agent.jar" becomes
            // "/home/u/agent.jar".
            return installUrl.toExternalForm().substring(5);
        } catch (IOException e) {
            // fall through and just return null
            // as binary to upload will be null
        }

        // This is reached only after an IOException, and null then signals that there is no local
        // agent binary to upload.
        return null;
    }

    public String getProfilePath(IRuntime runtime) {
        return runtime.getLocation().append("lib").append("server.profile").toString();
    }

    public String getRecoveryMonitorMBeanName() {
        return null;
    }

    public String getRemoteAgentName() {
        // The remote agent sits directly in the fixed base directory under AGENT_NAME.
        return this.getRuntimeBaseDirectory(null).append(AGENT_NAME).toString();
    }

    public String getRemoteUserLevelBundleRepositoryPath() {
        // This is the remote counterpart of getUserLevelBundleRepositoryPath and gives
        // base/repository/bundles/usr on the fixed remote base instead of the runtime location.
        return getRuntimeBaseDirectory(null)
                .append("repository")
                .append("bundles")
                .append("usr")
                .toString();
    }

    public String getRemoteUserLevelLibraryRepositoryPath() {
        // The result is base/repository/libraries/usr, mirroring the bundle path above.
        return getRuntimeBaseDirectory(null)
                .append("repository")
                .append("libraries")
                .append("usr")
                .toString();
    }

    public IPath getRuntimeBaseDirectory(IServer server) {
        // The server argument is ignored, and every call inside this class passes null.
        return new Path("/opt/springsource/springsource-dm-server-1.0.2.RELEASE");
    }

    public String getRuntimeClass() {
        return null;
    }

    public List<IRuntimeClasspathEntry> getRuntimeClasspath(IPath installPath) {
        return null;
    }

    public String[] getRuntimeProgramArguments(IServerBehaviour serverBehaviour) {
        return new String[0];
    }

    public String[] getRuntimeVMArguments(
            IServerBehaviour serverBehaviour,
            IPath      installPath,
            IPath      configPath,
            IPath      deployPath) {
        return new String[0];
    }

    public IServerCommand<Map<Long, Bundle>> getServerBundleAdminCommand(IServerBehaviour serverBehaviour) {
        // A behaviour of any other type makes this cast throw ClassCastException. The same
        // precondition holds for every command factory below.
        return new ElasticClusterAdminServerCommand((ElasticClusterServerBehaviour)serverBehaviour);
    }

    public IServerCommand<String> getServerBundleAdminExecuteCommand(IServerBehaviour serverBehaviour, String command) {
        return new ElasticClusterExecuteServerCommand((ElasticClusterServerBehaviour)serverBehaviour, command);
    }

    public IServerCommand<DeploymentIdentity> getServerDeployCommand(IServerBehaviour serverBehaviour, IModule module) {
        return new ElasticClusterDeployCommand((ElasticClusterServerBehaviour)serverBehaviour, module);
    }

    public IServerCommand<DeploymentIdentity> getServerDeployCommand(IServerBehaviour serverBehaviour, URI connectorBundleUri) {
        // This overload deploys from a bundle URI rather than from a workspace module.
        return new ElasticClusterGenericDeployCommand((ElasticClusterServerBehaviour)serverBehaviour, connectorBundleUri);
    }

    public IServerCommand<Boolean> getServerPingCommand(IServerBehaviour serverBehaviour) {
        return new ElasticClusterPingCommand((ElasticClusterServerBehaviour)serverBehaviour);
    }

    public IServerCommand<Void> getServerRefreshCommand(IServerBehaviour serverBehaviour, IModule module, String bundleSymbolicName) {
        return new ElasticClusterRefreshCommand((ElasticClusterServerBehaviour)serverBehaviour, module, bundleSymbolicName);
    }

    public IServerCommand<Void> getServerShutdownCommand(IServerBehaviour serverBehaviour) {
        // No shutdown command object is provided, so callers receive null.
        return null;
    }

    public IServerCommand<Void> getServerUndeployCommand(IServerBehaviour serverBehaviour, IModule module) {
        return new ElasticClusterUndeployCommand((ElasticClusterServerBehaviour)serverBehaviour, module);
    }

    public IServerCommand<Void> getServerUpdateCommand(
            IServerBehaviour serverBehaviour,
            IModule module, IModuleFile updatedFile,
            DeploymentIdentity existingDeployment,
            String targetBundleSymbolicName,
            String targetPath) {
        return new ElasticClusterUpdateCommand((ElasticClusterServerBehaviour)serverBehaviour, module, updatedFile, existingDeployment, targetBundleSymbolicName, targetPath);
    }

    public String getShutdownMBeanName() {
        return null;
    }

    public String getStartCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append("JAVA_HOME=").append(getJavaHome());
        // This is identical to getDebugCommand except that it omits the "-debug 443" arguments.
        builder.append(" exec ").append(getRuntimeBaseDirectory(null).toString()).append("/bin/startup.sh >> ").append(getRuntimeBaseDirectory(null).toString()).append("/serviceability/system.out.log &");
        return builder.toString();
    }

    public String getStopCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append("JAVA_HOME=").append(getJavaHome());
        // There is no exec and no trailing &, so the shutdown script runs in the foreground. The
        // IPath is appended through its toString form.
        builder.append(" ").append(getRuntimeBaseDirectory(null)).append("/bin/shutdown.sh");
        return builder.toString();
    }

    public String getUsAmi() {
        return US_AMI;
    }

    public String getUserLevelBundleRepositoryPath(IRuntime runtime) {
        // Example: a runtime at /srv/rt gives /srv/rt/repository/bundles/usr.
        return runtime
                .getLocation()
                .append("repository")
                .append("bundles")
                .append("usr")
                .toString();
    }

    public String getUserLevelLibraryRepositoryPath(IRuntime runtime) {
        return runtime
                .getLocation()
                .append("repository")
                .append("libraries")
                .append("usr")
                .toString();
    }

    public IStatus verifyInstallation(IPath installPath) {
        // verify there is no .version file (its presence means this is not a dm Server 1.0 installation)
        String versionFile = installPath.append("lib").append(".version").toOSString();
        // The path is checked on the local file system using the platform's OS separators.
        File file = new File(versionFile);

        // An installation is rejected only when lib/.version exists. A missing file, or even a
        // missing lib directory, passes the check.
        if (file.exists()) {
            return new Status(
                IStatus.ERROR,
                "com.velrerix.server.ide.runtime.core",
                ".version file in lib directory exists. Make sure to point to a dm Server 1.0 installation.");
        }

        // OK_STATUS is the shared immutable success status.
        return Status.OK_STATUS;
    }

    /**
     * No preparation is done before startup, and the behaviour argument is unused.
     */
    public void preStartup(IServerBehaviour serverBehaviour) {
        
    }
}
