/*
 * Checks whether the remote agent answers on every server by running the Ping agent class. It logs
 * a started or not-yet-started line per result, and returns TRUE unless some result has a nonzero
 * exit code.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.amazonaws.ec2.cluster.Ec2Server;
import com.amazonaws.eclipse.ec2.RemoteCommandUtils;
import com.amazonaws.eclipse.ec2.ShellCommandException;
import com.amazonaws.eclipse.ec2.ShellCommandResults;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class ElasticClusterPingCommand extends AbstractElasticClusterCommand implements
        IServerCommand<Boolean> {
    public ElasticClusterPingCommand(ElasticClusterServerBehaviour behaviour) {
        super(behaviour);
    }


    public Boolean execute() throws IOException, TimeoutException {
        // Servers whose command threw ShellCommandException contribute no results, so they do not
        // make this return FALSE. A null cluster also gives TRUE.
        for (ShellCommandResults result : doExecute()) {
            if (result.exitCode != 0) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    protected void getCommand(StringBuilder commandBuilder) {
        commandBuilder.append("com.velrerix.server.agent.Ping ");
    }

    @Override
    protected void postExecuteCommandOnServer(RemoteCommandUtils remoteCommandUtils,
            Ec2Server server, List<ShellCommandResults> serverResults)
            throws ShellCommandException {
        // One console line is logged per result. The retry named in the message is not performed
        // here.
        for (ShellCommandResults results : serverResults) {
            if (results.exitCode == 0) {
                behaviour.getConsole().log(server, "<DMST0005I> Remote server successfully started.");
            } else {
                behaviour.getConsole().log(server, "<DMST0006I> Remote server not yet completely started. Retrying in 1 second.");
            }
        }
    }

    @Override
    protected boolean shouldLog() {
        return false;
    }
}
