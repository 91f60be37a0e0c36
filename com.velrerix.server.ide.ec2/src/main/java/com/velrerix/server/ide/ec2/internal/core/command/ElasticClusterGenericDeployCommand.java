/*
 * Deploys a local file named by a URI. It copies the file to the runtime base directory on each
 * server, runs the Deploy agent class on that remote path, and records the resulting identity
 * under the URI string.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.amazonaws.ec2.cluster.Ec2Server;
import com.amazonaws.eclipse.ec2.RemoteFileCopyException;
import com.amazonaws.eclipse.ec2.ShellCommandResults;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeoutException;

public class ElasticClusterGenericDeployCommand extends AbstractElasticClusterCommand implements IServerCommand<DeploymentIdentity> {
    /**
     * A separate static instance, used only by preExecuteCommandOnServer for the copy.
     */
    private static com.amazonaws.eclipse.ec2.RemoteCommandUtils remoteCommandUtils = new com.amazonaws.eclipse.ec2.RemoteCommandUtils();

    private String remoteFile;
    private final URI uri;

    /**
     * The remote path is the runtime base directory plus the local file name, so file:/tmp/x.jar
     * becomes <base>/x.jar. new File(uri) accepts only file URIs.
     */
    public ElasticClusterGenericDeployCommand(ElasticClusterServerBehaviour serverBehaviour, URI uri) {
        super(serverBehaviour);
        this.uri = uri;
        File localFile = new File(uri);
        String name = localFile.getName();
        remoteFile = behaviour.getRuntimeBaseDirectory().append(name).toString();
    }

    public DeploymentIdentity execute() throws IOException, TimeoutException {
        DeploymentIdentity deploymentIdentity = null;
        // As in the module deploy, the last zero-exit result wins, and its errorOutput is parsed
        // as the identity.
        for (ShellCommandResults result : doExecute()) {
            if (result.exitCode == 0) {
                deploymentIdentity = new DeploymentIdentity(result.errorOutput);
            }
        }
        if (deploymentIdentity != null) {
            // Keyed by the URI string, which is also the key the admin and execute commands look
            // up for the connector bundle.
            behaviour.getDeploymentIdentities().put(uri.toString(), deploymentIdentity);
        } else {
            behaviour.getDeploymentIdentities().remove(uri.toString());
        }
        return deploymentIdentity;
    }

    @Override
    protected void getCommand(StringBuilder commandBuilder) {
        commandBuilder.append("com.velrerix.server.agent.Deploy file:").append(remoteFile);
    }

    @Override
    protected void preExecuteCommandOnServer(Ec2Server server)
            throws RemoteFileCopyException {
        // The copy runs on each server just before its Deploy command. A failed copy ends that
        // server's task, and doExecute reports it as an IOException.
        remoteCommandUtils.copyRemoteFile(new File(uri).toString(), remoteFile, server.getInstance());
    }
}
