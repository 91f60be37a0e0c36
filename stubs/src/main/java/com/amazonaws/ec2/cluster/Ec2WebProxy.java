// Stand-in for the old EC2 library (not rebuilt): a fake cloud kept in memory; it contacts no network address.
package com.amazonaws.ec2.cluster;

import java.io.File;
import java.util.List;

import com.amazonaws.ec2.model.RunningInstance;

/** The load-balancing proxy instance in front of a cluster of more than one server. */
public class Ec2WebProxy {
    private final RunningInstance instance;
    private final List<Ec2Server> servers;

    public Ec2WebProxy(RunningInstance instance, List<Ec2Server> servers) {
        this.instance = instance;
        this.servers = servers;
    }

    public RunningInstance getInstance() {
        return instance;
    }

    public void publishServerConfiguration(File configurationDirectory) throws Exception {
        StringBuilder members = new StringBuilder();
        for (Ec2Server server : servers) {
            members.append(' ').append(server.getInstance().getPublicDnsName());
        }
        instance.getJournal().add("proxy configuration:" + members);
    }

    public void start() throws Exception {
        instance.getJournal().add("proxy start");
    }

    public void stop() throws Exception {
        instance.getJournal().add("proxy stop");
    }
}
