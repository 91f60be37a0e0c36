// Stand-in for the old EC2 library (not rebuilt): a fake cloud kept in memory; it contacts no network address.
package com.amazonaws.ec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.amazonaws.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.ec2.model.RunningInstance;

/** The cloud: security-group permissions and instances, each with a state; every request is journalled. */
public class AmazonEC2 {
    private final Set<String> permissions = new HashSet<String>();
    private final List<RunningInstance> instances = new ArrayList<RunningInstance>();
    private final List<String> journal = Collections.synchronizedList(new ArrayList<String>());

    public synchronized void authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest request) throws AmazonEC2Exception {
        String permission = request.getGroupName() + " " + request.getIpProtocol() + " " + request.getFromPort() + "-"
                + request.getToPort() + " from " + request.getCidrIp();
        journal.add("authorize ingress " + permission);
        if (!permissions.add(permission)) {
            throw new AmazonEC2Exception("InvalidPermission.Duplicate: " + permission);
        }
    }

    public synchronized List<RunningInstance> runInstances(String imageId, int count, String securityGroup) {
        List<RunningInstance> started = new ArrayList<RunningInstance>();
        for (int i = 0; i < count; i++) {
            // Ids here are sequential: the third instance ever run is i-00000003.
            RunningInstance instance = new RunningInstance(String.format("i-%08d", instances.size() + 1));
            // Starts in the running state at once here; on EC2 a new instance first reports
            // pending.
            instance.setInstanceState("running");
            instances.add(instance);
            started.add(instance);
            journal.add("run instance " + instance.getInstanceId() + " of " + imageId + " in " + securityGroup);
        }
        return started;
    }

    public synchronized void terminateInstances(List<String> instanceIds) {
        for (RunningInstance instance : instances) {
            if (instanceIds.contains(instance.getInstanceId())) {
                // Terminated at once here; EC2 passes through shutting-down first.
                instance.setInstanceState("terminated");
                journal.add("terminate instance " + instance.getInstanceId());
            }
        }
    }

    public List<String> getJournal() {
        return journal;
    }
}
