// Stand-in for the cloud toolkit (not rebuilt): only the members the plugins call.
package com.amazonaws.eclipse.wtp;

import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

import com.amazonaws.ec2.cluster.Cluster;

/** The toolkit's cluster behaviour: stopping stops the servers and terminates the cluster's instances. */
public class ElasticClusterBehavior extends ServerBehaviourDelegate {
    private ILaunch lastLaunch;
    private Cluster cluster;

    public Cluster getCluster() {
        return cluster;
    }

    public ElasticCluster getElasticCluster() {
        return (ElasticCluster) getServer().loadAdapter(ElasticCluster.class, null);
    }

    public boolean isInDebugMode() {
        return lastLaunch != null && ILaunchManager.DEBUG_MODE.equals(lastLaunch.getLaunchMode());
    }

    public void stop(boolean force) {
        if (cluster != null) {
            try {
                cluster.stopApplicationServers();
            } catch (Exception e) {
                // the instances are terminated all the same
            }
            List<String> instanceIds = cluster.getInstanceIds();
            instanceIds.add(cluster.getProxyId());
            cluster.getEc2Client().terminateInstances(instanceIds);
        }
        setServerState(IServer.STATE_STOPPED);
    }
}
