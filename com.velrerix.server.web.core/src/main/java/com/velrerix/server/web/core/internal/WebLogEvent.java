package com.velrerix.server.web.core.internal;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of the web subsystem, in the Web ("WE") subsystem.
 */
public enum WebLogEvent implements LogEvent {

    /** A web bundle's application context failed. Inserts: the context path, the bundle's symbolic name. */
    WEB_BUNDLE_FAILED_TO_PUBLISH_APPLICATION_CONTEXT(1, Level.ERROR),

    /** A web bundle's application context was not there in time. Inserts: the context path, the symbolic name, the seconds. */
    WEB_BUNDLE_FAILED_TO_PUBLISH_APPLICATION_CONTEXT_WITHIN_TIMEOUT(2, Level.ERROR),

    /** The web subsystem deploys modules of a personality. Insert: the personality. */
    PERSONALITY_AVAILABLE(3, Level.INFO);

    private static final String SUBSYSTEM_NAME = "Web";

    /**
     * Shared by all constants; each constant adds only its id and level.
     */
    private static final String SUBSYSTEM_CODE = "WE";

    private final LogEventDelegate delegate;

    /**
     * The delegate receives the name, code, id and level. The event getters only forward to it.
     */
    WebLogEvent(int id, Level level) {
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
