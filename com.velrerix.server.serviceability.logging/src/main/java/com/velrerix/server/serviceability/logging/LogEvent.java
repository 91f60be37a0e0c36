package com.velrerix.server.serviceability.logging;

import com.velrerix.server.serviceability.output.Level;

/**
 * An event that can be written to the log. Its event code is the subsystem code, a four digit id and the level's
 * letter, for example <code>KB0001I</code>.
 */
public interface LogEvent {

    String getEventCode();

    /**
     * The letter that ends the event code is taken from this level.
     */
    Level getLevel();

    String getSubsystemName();
}
