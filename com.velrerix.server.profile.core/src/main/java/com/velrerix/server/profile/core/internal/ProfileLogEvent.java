package com.velrerix.server.profile.core.internal;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of the profile. Each event has a numeric code within the Profile ("PR") subsystem and a level.
 */
public enum ProfileLogEvent implements LogEvent {

    /** The profile is read. Insert: the profile's name. */
    PROFILE_IDENTITY(1, Level.INFO),

    /** The profile's subsystems are installed and started. Insert: the profile's name. */
    PROFILE_INSTALLED(2, Level.INFO),

    /** A bundle of a subsystem is not active. Inserts: the profile's name, the bundle's symbolic name. */
    INACTIVE_BUNDLE(3, Level.WARN),

    /** Waiting for a bundle to start timed out or was interrupted. Inserts: the profile's name, the bundle's symbolic name. */
    PROFILE_TIMEOUT(4, Level.ERROR),

    /** A bundle failed to start. Inserts: the profile's name, the bundle's symbolic name. */
    PROFILE_FAILED(5, Level.ERROR),

    /** Every bundle of the profile's subsystems has started. Insert: the profile's name. */
    PROFILE_STARTED(6, Level.INFO);

    private static final String SUBSYSTEM_NAME = "Profile";

    private static final String SUBSYSTEM_CODE = "PR";

    private final LogEventDelegate delegate;

    ProfileLogEvent(int id, Level level) {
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
