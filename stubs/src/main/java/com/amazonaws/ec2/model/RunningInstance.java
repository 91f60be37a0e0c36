// Stand-in for the old EC2 library (not rebuilt): a fake cloud kept in memory; it contacts no network address.
package com.amazonaws.ec2.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An instance of the fake cloud, with its state, its files (by remote path) and a journal of what it was sent. */
public class RunningInstance {
    private final String instanceId;
    private volatile String instanceState;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final List<String> journal = Collections.synchronizedList(new ArrayList<String>());

    public RunningInstance(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /** A name in the reserved .invalid domain: nothing resolves it. */
    public String getPublicDnsName() {
        return instanceId + ".cloud.invalid";
    }

    public String getInstanceState() {
        return instanceState;
    }

    public void setInstanceState(String instanceState) {
        this.instanceState = instanceState;
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    public List<String> getJournal() {
        return journal;
    }
}
