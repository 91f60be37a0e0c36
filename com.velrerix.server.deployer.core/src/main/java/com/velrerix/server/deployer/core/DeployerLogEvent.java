package com.velrerix.server.deployer.core;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.output.Level;

/**
 * The log events of the deployer. Each event has a numeric code within the Deployer ("DE") subsystem and a level.
 */
public enum DeployerLogEvent implements LogEvent {

    /** Inserts: the Throwable is logged. */
    APPLICATION_DESCRIPTOR_PARSE_ERROR(1, Level.ERROR),

    /** Inserts: the artefact's file name. */
    APP_MANIFEST_NOT_FOUND(2, Level.ERROR),

    /** Inserts: application name, version, package name, sources. */
    CONFLICTING_PACKAGE_EXPORTS(3, Level.ERROR),

    /** Inserts: application name, version, reason. */
    APPLICATION_RESOLUTION_ERROR(4, Level.ERROR),

    /** Inserts: module symbolic name, application. */
    MODULE_NOT_FOUND(5, Level.ERROR),

    /** Inserts: the manifest's headers. */
    APP_SYMBOLIC_NAME_MISSING(6, Level.ERROR),

    /** Inserts: the manifest's headers. */
    APP_SYMBOLIC_NAME_BAD_SYNTAX(7, Level.ERROR),

    /** Inserts: the version, the manifest's headers. */
    APP_VERSION_INVALID(8, Level.ERROR),

    /** Inserts: location. */
    DEPLOYING(9, Level.INFO),

    /** Inserts: name, version. */
    DEPLOYED(10, Level.INFO),

    /** Inserts: location, reason. */
    DEPLOY_FAILED(11, Level.ERROR),

    /** Inserts: name, version. */
    UNDEPLOYED(12, Level.INFO),

    /** Inserts: the pickup directory. */
    RECOVERY_COMPLETE(13, Level.INFO);

    /**
     * Shared by every event here, so all codes fall in one subsystem.
     */
    private static final String SUBSYSTEM_NAME = "Deployer";

    private static final String SUBSYSTEM_CODE = "DE";

    private final LogEventDelegate delegate;

    /**
     * Keep ids distinct when adding a constant. Log calls pass inserts in the order each
     * constant's comment lists; APP_VERSION_INVALID, for example, gets the version, then the
     * headers.
     */
    DeployerLogEvent(int id, Level level) {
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
