package com.velrerix.server.serviceability.logging;

import com.velrerix.server.serviceability.output.Level;

/**
 * Holds the name, code and level of a {@link LogEvent}, so that log event enums can delegate to it.
 */
public final class LogEventDelegate implements LogEvent {

    private final String subsystemName;

    private final String eventCode;

    private final Level level;

    public LogEventDelegate(String subsystemName, String subsystemCode, int id, Level level) {
        this.subsystemName = subsystemName;
        // The id is zero-padded to four digits and the level's first letter is appended: "TE", 2
        // and ERROR give "TE0002E". Ids over 9999 print in full.
        this.eventCode = String.format("%s%04d%s", subsystemCode, id, level.toString().substring(0, 1));
        this.level = level;
    }

    public String getEventCode() {
        return this.eventCode;
    }

    public Level getLevel() {
        return this.level;
    }

    public String getSubsystemName() {
        return this.subsystemName;
    }
}
