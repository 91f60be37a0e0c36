package com.velrerix.server.ide.ec2.internal.core;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Pings the cluster's servers once a second from the moment it is made, until they all answer; then
 * the server is marked started. A cluster that does not answer within two minutes is stopped.
 */
public class ElasticServerStatusPingThread {

    /**
     * 120 tries, 1000 ms apart, give about two minutes plus the time spent in the pings
     * themselves.
     */
    private static final int PING_TRIES = 120;

    private static final long PING_INTERVAL = 1000;

    /**
     * Volatile so that a stop() from another thread is seen by the ping loop.
     */
    private volatile boolean stopped;

    public ElasticServerStatusPingThread(final ElasticClusterServerBehaviour behaviour) {
        Thread thread = new Thread("Ping " + behaviour.getServer().getName()) {
            @Override
            public void run() {
                ping(behaviour);
            }
        };
        // Daemon thread, so a pending ping does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void ping(ElasticClusterServerBehaviour behaviour) {
        for (int i = 0; i < PING_TRIES && !stopped; i++) {
            try {
                if (Boolean.TRUE.equals(behaviour.getVersionHandler().getServerPingCommand(behaviour).execute())) {
                    // Checked again because stop() may have been called while the ping was
                    // running.
                    if (!stopped) {
                        behaviour.setServerStarted();
                    }
                    return;
                }
            } catch (IOException e) {
            } catch (TimeoutException e) {
            }
            try {
                Thread.sleep(PING_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends pinging without stopping the server.
                return;
            }
        }
        if (!stopped) {
            behaviour.stop(true);
        }
    }

    public void stop() {
        stopped = true;
    }
}
