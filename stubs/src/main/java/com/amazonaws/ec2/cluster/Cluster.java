// Stand-in for the old EC2 library (not rebuilt): a fake cloud kept in memory; it contacts no network address.
package com.amazonaws.ec2.cluster;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.amazonaws.ec2.AmazonEC2;
import com.amazonaws.ec2.model.RunningInstance;

/** A cluster of application servers, with a proxy in front when it has more than one. */
public class Cluster {
    protected ClusterConfiguration clusterConfiguration;
    protected List<Ec2Server> applicationServers;
    private Ec2WebProxy webProxy;
    private final AmazonEC2 ec2 = new AmazonEC2();

    public Cluster(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    public void setDebugMode(boolean debug) {
    }

    /** Launches the instances, and the proxy in front of more than one; it starts no application server on them. */
    public void start(IProgressMonitor monitor) throws Exception {
        List<Ec2Server> servers = new ArrayList<Ec2Server>();
        for (RunningInstance instance : ec2.runInstances(clusterConfiguration.getImageId(), clusterConfiguration.getClusterSize(),
                clusterConfiguration.getSecurityGroupName())) {
            servers.add(createApplicationServer(instance));
        }
        applicationServers = servers;
        if (servers.size() > 1) {
            webProxy = new Ec2WebProxy(ec2.runInstances(clusterConfiguration.getImageId(), 1,
                    clusterConfiguration.getSecurityGroupName()).get(0), servers);
        }
    }

    public void stopApplicationServers() throws Exception {
        for (Ec2Server server : applicationServers) {
            server.stop();
        }
    }

    public int size() {
        return applicationServers == null ? 0 : applicationServers.size();
    }

    public AmazonEC2 getEc2Client() {
        return ec2;
    }

    protected Ec2Server createApplicationServer(RunningInstance instance) {
        return new Ec2Server(instance);
    }

    public void publish(File moduleArchive, String moduleName) throws Exception {
        for (Ec2Server server : applicationServers) {
            server.publish(moduleArchive, moduleName);
        }
    }

    public String getInstanceIp() {
        return applicationServers.get(0).getInstance().getPublicDnsName();
    }

    /** The proxy's address when there is one, else the single server's. */
    public String getIp() {
        return webProxy != null ? webProxy.getInstance().getPublicDnsName() : getInstanceIp();
    }

    public List<String> getInstanceIds() {
        List<String> ids = new ArrayList<String>();
        if (applicationServers != null) {
            for (Ec2Server server : applicationServers) {
                ids.add(server.getInstance().getInstanceId());
            }
        }
        return ids;
    }

    public String getProxyId() {
        return webProxy == null ? null : webProxy.getInstance().getInstanceId();
    }
}
