package com.velrerix.server.servlet.tomcat.internal;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of the servlet container, in the Servlet ("SV") subsystem.
 */
public enum ServletLogEvent implements LogEvent {

    /** The servlet container has started. Inserts: its name, its connectors. */
    CONTAINER_STARTED(1, Level.INFO);

    private static final String SUBSYSTEM_NAME = "Servlet";

    private static final String SUBSYSTEM_CODE = "SV";

    private final LogEventDelegate delegate;

    ServletLogEvent(int id, Level level) {
        // Every constant shares the subsystem name and code given here; only the id and level
        // passed to the constructor differ.
        this.delegate = new LogEventDelegate(SUBSYSTEM_NAME, SUBSYSTEM_CODE, id, level);
    }

    /**
     * All three getters answer from the delegate, and the enum keeps no other state.
     */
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
