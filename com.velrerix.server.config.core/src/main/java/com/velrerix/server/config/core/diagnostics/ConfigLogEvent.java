package com.velrerix.server.config.core.diagnostics;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of configuration. Each event has a numeric code within the Config ("CF") subsystem and a level.
 */
public enum ConfigLogEvent implements LogEvent {

    /** A config file name is neither the base name nor base name, '-' and a version. Insert: the file name. */
    INVALID_CONFIG_FILENAME(1, Level.WARN),

    /** A configured config path is not a directory. Insert: its absolute path. */
    INVALID_CONFIG_DIRECTORY(2, Level.WARN),

    /** A node that should be a scalar is not. Insert: the node's path. */
    INVALID_SCALAR(3, Level.ERROR),

    /** A node that should be a list is not. Insert: the node's path. */
    INVALID_LIST(4, Level.ERROR),

    /** A node that should be a map is not. Insert: the node's path. */
    INVALID_MAP(5, Level.ERROR),

    /** A value is not one of its enumeration. Inserts: the node's path, the value. */
    INVALID_ENUMERATION_VALUE(6, Level.ERROR),

    /** A value is not an integer. Inserts: the node's path, the value. */
    INVALID_INTEGER(7, Level.ERROR),

    /** An integer is outside its range. Inserts: the node's path, the value. */
    INTEGER_OUT_OF_RANGE(8, Level.ERROR),

    /** A value is not a version. Inserts: the node's path, the value. */
    INVALID_VERSION(9, Level.ERROR),

    /** A version is outside its range. Inserts: the node's path, the value. */
    VERSION_OUT_OF_RANGE(10, Level.ERROR),

    /** A map holds a key its schema does not name. Inserts: the map's path, the key. */
    EXTRA_MAPLET(11, Level.ERROR),

    /** A map lacks a key its schema names. Inserts: the map's path, the key. */
    MISSING_MAPLET(12, Level.ERROR);

    /**
     * Every constant passes this same name and code to its delegate, so events differ only by id
     * and level.
     */
    private static final String SUBSYSTEM_NAME = "Config";

    private static final String SUBSYSTEM_CODE = "CF";

    private final LogEventDelegate delegate;

    /**
     * Ids are given by hand, 1 to 12 with none repeated, so a new event needs the next unused id.
     */
    ConfigLogEvent(int id, Level level) {
        this.delegate = new LogEventDelegate(SUBSYSTEM_NAME, SUBSYSTEM_CODE, id, level);
    }

    /**
     * All three accessors answer from the delegate built in the constructor.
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
