/*
 * Runs the Refresh agent class on every server with the module's deploy directory and a bundle
 * symbolic name. The results are discarded, so only exceptions from doExecute reach the caller.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.eclipse.wst.server.core.IModule;

public class ElasticClusterRefreshCommand extends AbstractElasticClusterCommand implements IServerCommand<Void> {
    private final IModule module;

    private final String bundleSymbolicName;

    public ElasticClusterRefreshCommand(ElasticClusterServerBehaviour behaviour, IModule module, String bundleSymbolicName) {
        super(behaviour);
        this.module = module;
        this.bundleSymbolicName = bundleSymbolicName;
    }

    public Void execute() throws IOException, TimeoutException {
        doExecute();
        return null;
    }

    @Override
    protected void getCommand(StringBuilder commandBuilder) {
        // Builds "Refresh file:<deploy dir> <symbolic name>", with one space between the two
        // arguments.
        String deployDirectoryUri = "file:" + behaviour.getModuleDeployDirectory(module).toString();
        commandBuilder.append("com.velrerix.server.agent.Refresh ").append(deployDirectoryUri).append(" ").append(bundleSymbolicName);
    }
}
