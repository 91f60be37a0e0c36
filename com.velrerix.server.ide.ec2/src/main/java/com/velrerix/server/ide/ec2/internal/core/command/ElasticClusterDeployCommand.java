/*
 * Deploys a module's deploy directory through the Deploy agent class on every server. It then
 * records the resulting identity in the behaviour's map under the module id, or removes that entry
 * when no server succeeded.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.amazonaws.eclipse.ec2.ShellCommandResults;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.eclipse.wst.server.core.IModule;

public class ElasticClusterDeployCommand extends AbstractElasticClusterCommand implements IServerCommand<DeploymentIdentity> {
    private final IModule module;

    public ElasticClusterDeployCommand(ElasticClusterServerBehaviour behaviour, IModule module) {
        super(behaviour);
        this.module = module;
    }

    public DeploymentIdentity execute() throws IOException, TimeoutException {
        DeploymentIdentity deploymentIdentity = null;
        // Later successes overwrite earlier ones, so the last zero-exit result taken wins. The
        // identity is parsed from errorOutput, not output.
        for (ShellCommandResults result : doExecute()) {
            if (result.exitCode == 0) {
                deploymentIdentity = new DeploymentIdentity(result.errorOutput);
            }
        }
        // Removing the entry on failure means no identity from an earlier deploy is left under
        // this module id.
        if (deploymentIdentity != null) {
            behaviour.getDeploymentIdentities().put(module.getId(), deploymentIdentity);
        } else {
            behaviour.getDeploymentIdentities().remove(module.getId());
        }
        return deploymentIdentity;
    }

    @Override
    protected void getCommand(StringBuilder commandBuilder) {
        // Prefixes the module deploy directory with "file:" to form the argument passed to Deploy.
        String deployDirectoryUri = "file:" + behaviour.getModuleDeployDirectory(module);
        commandBuilder.append("com.velrerix.server.agent.Deploy ").append(deployDirectoryUri);
    }
}
