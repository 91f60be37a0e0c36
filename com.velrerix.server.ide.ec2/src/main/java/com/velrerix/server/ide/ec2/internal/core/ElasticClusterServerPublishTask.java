/*
 * Builds one publish operation per module path, pairing each path with the delta kind at the same
 * index in kindList and with the overall publish kind.
 */
package com.velrerix.server.ide.ec2.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.PublishTaskDelegate;

/**
 * The publish task: one {@link ElasticClusterServerPublishOperation} for each module being published.
 */
public class ElasticClusterServerPublishTask extends PublishTaskDelegate {

    public PublishOperation[] getTasks(IServer server, int kind, List<IModule[]> modules, List<Integer> kindList) {
        ElasticClusterServerBehaviour behaviour = (ElasticClusterServerBehaviour) server.loadAdapter(ElasticClusterServerBehaviour.class, null);
        List<PublishOperation> tasks = new ArrayList<PublishOperation>();
        // modules and kindList are read by the same index, so a kindList shorter than modules
        // throws IndexOutOfBoundsException; an empty modules list gives an empty array.
        for (int i = 0; i < modules.size(); i++) {
            tasks.add(new ElasticClusterServerPublishOperation(behaviour, kind, modules.get(i), kindList.get(i)));
        }
        return tasks.toArray(new PublishOperation[tasks.size()]);
    }
}
