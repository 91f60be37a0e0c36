package com.velrerix.server.control.core.diagnostics;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of the control subsystem. Each event has a numeric code within the Control ("CN") subsystem and a
 * level.
 */
public enum ControlLogEvent implements LogEvent {

    /**
     * An MBean could not be registered for a control. Inserts: the service, the registration class.
     */
    MBEAN_REGISTER_FAILURE(1, Level.ERROR),

    /**
     * A class a control service is registered under could not be loaded. Inserts: the class name, the service
     * reference, the registering bundle's symbolic name.
     */
    CLASS_NOT_FOUND_LOADING_SERVICE_REGISTRATION_CLASS(2, Level.ERROR),

    /**
     * An MBean could not be unregistered. Insert: its object name.
     */
    MBEAN_UNREGISTER_FAILURE(3, Level.WARN);

    /**
     * This field and SUBSYSTEM_CODE are compile-time constants. Only constants like these may be
     * read from an enum constructor, which runs before other static fields are set.
     */
    private static final String SUBSYSTEM_NAME = "Control";

    private static final String SUBSYSTEM_CODE = "CN";

    private final LogEventDelegate delegate;

    /**
     * The event code depends only on these arguments. Two constants with the same id would
     * therefore share a code.
     */
    ControlLogEvent(int id, Level level) {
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
