/*
 * Fetches a map of bundles keyed by Long by running the Admin agent class on the cluster, after
 * making sure the connector bundle is deployed. The first successful output is read back by Java
 * deserialization.
 */
package com.velrerix.server.ide.ec2.internal.core.command;

import com.amazonaws.eclipse.ec2.ShellCommandResults;
import com.velrerix.server.ide.ec2.internal.core.ElasticClusterServerBehaviour;
import com.velrerix.server.ide.runtime.core.ServerCorePlugin;
import com.velrerix.server.ide.runtime.internal.core.command.IServerCommand;
import com.velrerix.server.management.remote.Bundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class ElasticClusterAdminServerCommand extends AbstractElasticClusterCommand implements IServerCommand<Map<Long, Bundle>> {

    public ElasticClusterAdminServerCommand(ElasticClusterServerBehaviour serverBehaviour) {
        super(serverBehaviour);
    }

    @SuppressWarnings("unchecked")
    public Map<Long, Bundle> execute() throws IOException, TimeoutException {
        // The deploy command runs only when the connector bundle's URI string is missing from the
        // deployment identities.
        checkBundleAdminAndInstall();
        // The first result with exit code 0 whose output deserializes is returned. A
        // ClassNotFoundException moves on to the next result. With no usable result, an empty map
        // is returned.
        for (ShellCommandResults result : doExecute()) {
            if (result.exitCode == 0) {
                ObjectInputStream in = null;
                try {
                    in = new ObjectInputStream(new ByteArrayInputStream(result.output.getBytes()));
                    return (Map<Long, Bundle>) in.readObject();
                } catch (ClassNotFoundException e) {
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }
        return Collections.emptyMap();
    }

    private void checkBundleAdminAndInstall() throws IOException, TimeoutException {
        URI connectorBundleUri = ServerCorePlugin.getDefault().getConnectorBundleUri();
        if (!behaviour.getDeploymentIdentities().containsKey(connectorBundleUri.toString())) {
            behaviour.getVersionHandler().getServerDeployCommand(behaviour, connectorBundleUri).execute();
        }
    }

    @Override
    protected boolean shouldExecuteOnCompleteCluster() {
        return false;
    }

    @Override
    protected void getCommand(StringBuilder commandBuilder) {
        commandBuilder.append("com.velrerix.server.agent.Admin ");
    }

    /**
     * The raw serialized output is kept off the console; execute reads it instead.
     */
    @Override
    protected boolean shouldLog() {
        return false;
    }
}
