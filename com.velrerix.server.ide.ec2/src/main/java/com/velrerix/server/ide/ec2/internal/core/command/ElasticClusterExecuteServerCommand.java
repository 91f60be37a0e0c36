/*
 * Runs an arbitrary command string through the Execute agent class on the cluster, after deploying
 * the connector bundle if it is missing. It returns the output of the first successful result.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.amazonaws.eclipse.ec2.ShellCommandResults;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.runtime.core.ServerCorePlugin;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeoutException;

public class ElasticClusterExecuteServerCommand extends AbstractElasticClusterCommand implements IServerCommand<String> {
    private final String command;

    public ElasticClusterExecuteServerCommand(ElasticClusterServerBehaviour serverBehaviour, String command) {
        super(serverBehaviour);
        this.command = command;
    }

    public String execute() throws IOException, TimeoutException {
        checkBundleAdminAndInstall();
        // Returns the output of the first zero-exit result. If none succeeds, the literal
        // "<error>" is returned instead of an exception.
        for (ShellCommandResults result : doExecute()) {
            if (result.exitCode == 0) {
                return result.output;
            }
        }
        return "<error>";

    }

    /**
     * Uses the same check as the admin command: deploy the connector bundle only when its URI
     * string is not yet a key in the deployment identities.
     */
    private void checkBundleAdminAndInstall() throws IOException, TimeoutException {
        URI connectorBundleUri = ServerCorePlugin.getDefault().getConnectorBundleUri();
        if (!behaviour.getDeploymentIdentities().containsKey(connectorBundleUri.toString())) {
            behaviour.getVersionHandler().getServerDeployCommand(behaviour, connectorBundleUri).execute();
        }
    }

    @Override
    protected void getCommand(StringBuilder commandBuilder) {
        // The command is wrapped in double quotes, so text with spaces is passed after Execute as
        // one quoted string.
        commandBuilder.append("com.velrerix.server.agent.Execute \"").append(command).append("\"");
    }

    @Override
    protected boolean shouldLog() {
        return false;
    }

}
