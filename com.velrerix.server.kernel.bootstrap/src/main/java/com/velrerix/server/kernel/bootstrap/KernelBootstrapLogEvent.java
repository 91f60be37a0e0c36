package com.velrerix.server.kernel.bootstrap;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of the kernel bootstrap. Each event has a numeric code within the KernelBootstrap ("KB") subsystem
 * and a level.
 *  
 */
public enum KernelBootstrapLogEvent implements LogEvent {

    /**
     * The server is attempting to start.
     */
    SERVER_STARTING(1, Level.INFO),

    /**
     * The launch attempt has failed.
     */
    SERVER_START_FAILED(2, Level.ERROR);

    private static final String SUBSYSTEM_NAME = "KernelBootstrap";

    private static final String SUBSYSTEM_CODE = "KB";

    private final LogEventDelegate delegate;

    /**
     * Each constant delegates to a LogEventDelegate built from the "KernelBootstrap" subsystem,
     * code "KB" and its own id. Ids should therefore stay unique within this enum.
     */
    KernelBootstrapLogEvent(int id, Level level) {
        this.delegate = new LogEventDelegate(SUBSYSTEM_NAME, SUBSYSTEM_CODE, id, level);
    }

    public String getEventCode() {
        return this.delegate.getEventCode();
    }

    public Level getLevel() {
        return this.delegate.getLevel();
    }

    public String getSubsystemName() {
        return this.delegate.getSubsystemName();
    }

}
