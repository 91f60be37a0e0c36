package com.velrerix.server.serviceability.logging;

/**
 * Writes {@link LogEvent}s, with their inserts, to the log.
 */
public interface LogService {

    void log(LogEvent logEvent, Object... inserts);

    /**
     * A null throwable logs the same as the overload without one.
     */
    void log(LogEvent logEvent, Throwable throwable, Object... inserts);
}
