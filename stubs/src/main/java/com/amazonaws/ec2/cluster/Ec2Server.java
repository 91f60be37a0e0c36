// Stand-in for the old EC2 library (not rebuilt): a fake cloud kept in memory; it contacts no network address.
package com.amazonaws.ec2.cluster;

import java.io.File;

import com.amazonaws.ec2.model.RunningInstance;

/** An application server on one instance; subclasses say how to start, stop and publish to it. */
public class Ec2Server {
    protected RunningInstance instance;
    private boolean debugMode;

    public Ec2Server(RunningInstance instance) {
        this.instance = instance;
    }

    public RunningInstance getInstance() {
        return instance;
    }

    public void publish(File archiveFile, String moduleName) throws Exception {
    }

    public void start() throws Exception {
    }

    public void stop() throws Exception {
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
