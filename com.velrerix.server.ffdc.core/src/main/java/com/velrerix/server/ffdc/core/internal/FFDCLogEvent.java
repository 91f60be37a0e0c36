package com.velrerix.server.ffdc.core.internal;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of FFDC. Each event has a numeric code within the FFDC ("FF") subsystem and a level.
 */
public enum FFDCLogEvent implements LogEvent {

    /**
     * The dump directory is not configured or cannot be resolved. Insert: the directory.
     */
    FAILED_TO_LOCATE_DUMP_DIRECTORY(1, Level.ERROR),

    /**
     * A dump file was written. Insert: the file name.
     */
    DUMP_FILE_WRITTEN(2, Level.INFO),

    /**
     * A subsystem bundle's application context failed. Inserts: the bundle's symbolic name, the subsystem name.
     */
    SUBSYSTEM_BUNDLE_FAILED(3, Level.ERROR);

    /**
     * These are compile-time constants, which is why the enum constructor may read them even
     * though the constants above are created first.
     */
    private static final String SUBSYSTEM_NAME = "FFDC";

    private static final String SUBSYSTEM_CODE = "FF";

    private final LogEventDelegate delegate;

    FFDCLogEvent(int id, Level level) {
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
