/*
 * Removes a module deployment from a remote cluster server in two steps: an agent Undeploy command
 * built from the module's recorded deployment identity, then a remote rm -rf of the module's
 * deploy directory. execute looks up the identity by module id in the behaviour's shared identity
 * map, runs the inherited doExecute and then drops the map entry. A module with no recorded
 * identity is skipped entirely.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.amazonaws.ec2.cluster.Ec2Server;
import com.amazonaws.eclipse.ec2.RemoteCommandUtils;
import com.amazonaws.eclipse.ec2.ShellCommandException;
import com.amazonaws.eclipse.ec2.ShellCommandResults;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.wst.server.core.IModule;

/**
 * Undeploys a module from a ve-ec2 server
 * 
 */
public class ElasticClusterUndeployCommand extends AbstractElasticClusterCommand implements IServerCommand<Void> {

    /**
     * Set only by execute, and getCommand dereferences it, so the command can only be built after
     * execute has filled it.
     */
    private DeploymentIdentity identity;

    private final IModule module;

    public ElasticClusterUndeployCommand(ElasticClusterServerBehaviour behaviour, IModule module) {
        super(behaviour);
        this.module = module;
    }

    public Void execute() throws IOException, TimeoutException {
        this.identity = this.behaviour.getDeploymentIdentities().get(this.module.getId());

        // A null lookup means the module has no recorded deployment, so no remote command runs and
        // null is returned.
        if (this.identity != null) {
            doExecute();
            // The entry is removed only after doExecute returns normally; if it throws, the
            // identity stays in the map.
            this.behaviour.getDeploymentIdentities().remove(this.module.getId());
        }

        return null;
    }

    @Override
    protected void getCommand(StringBuilder sb) {

        // Produces "com.velrerix.server.agent.Undeploy <symbolicName> <version>", with
        // arguments separated by single spaces.
        sb.append("com.velrerix.server.agent.Undeploy ") //$NON-NLS-1$
        .append(this.identity.getSymbolicName())
        .append(" ") //$NON-NLS-1$
        .append(this.identity.getVersion());
    }

    /**
     * Removes the application files from the server
     * 
     * @param remoteCommandUtils Remote command utilties
     * @param server Ec2 Server
     * 
     * @throws ShellCommandException
     */
    @Override
    protected void postExecuteCommandOnServer(RemoteCommandUtils remoteCommandUtils, Ec2Server server,
        List<ShellCommandResults> shellResults) throws ShellCommandException {

        // The directory comes from the module, not from the identity, so it is the same directory
        // the update command builds its file URIs under.
        String deployDirectory = this.behaviour.getModuleDeployDirectory(this.module).toString();

        StringBuilder remove = new StringBuilder("rm -rf ") //$NON-NLS-1$
        .append(deployDirectory);

        // The output of this removal is not added to shellResults.
        remoteCommandUtils.executeRemoteCommand(remove.toString(), server.getInstance());
    }
}
