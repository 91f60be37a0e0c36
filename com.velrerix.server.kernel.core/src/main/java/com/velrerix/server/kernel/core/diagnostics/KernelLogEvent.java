package com.velrerix.server.kernel.core.diagnostics;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of the kernel. Each event has a numeric code within the Kernel ("KE") subsystem and a level.
 */
public enum KernelLogEvent implements LogEvent {

    /**
     * The primordial and boot subsystems are installed.
     */
    INSTALLED_BOOT_SUBSYSTEMS(1, Level.INFO),

    /**
     * The base subsystems are installed.
     */
    INSTALLED_BASE_SUBSYSTEMS(2, Level.INFO),

    /**
     * A subsystem descriptor's bundle element has no symbolic name. Insert: the element.
     */
    PARSE_DESCRIPTOR_BUNDLE_SYMBOLIC_NAME_MISSING(3, Level.ERROR);

    /**
     * Every constant shares this name and code. Changing either changes every kernel event.
     */
    private static final String SUBSYSTEM_NAME = "Kernel";

    private static final String SUBSYSTEM_CODE = "KE";

    private final LogEventDelegate delegate;

    /**
     * The id is the event's number within the KE code. The delegate builds the event code from it.
     */
    KernelLogEvent(int id, Level level) {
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
