package com.velrerix.server.serviceability.logging;

import com.velrerix.server.serviceability.logging.internal.LoggingBootstrap;

/**
 * Gives the one log service. Events logged before {@link LoggingBootstrap#start} are dropped.
 */
public final class LogServiceFactory {

    public static LogService getLogService() {
        // The same instance is returned before and after start, so it can be fetched early and
        // kept.
        return LoggingBootstrap.getLogService();
    }
}
