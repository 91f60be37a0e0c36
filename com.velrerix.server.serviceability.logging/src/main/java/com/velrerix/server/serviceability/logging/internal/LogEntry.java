/*
 * Builds the complete log line once at construction from the entry's time and thread, the event's
 * code and the inserts.
 */
package com.velrerix.server.serviceability.logging.internal;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.output.AbstractEntry;

/**
 * "timestamp [thread] code insert1 insert2 ...", then the stack trace on the next lines when a
 * throwable is given.
 */
final class LogEntry extends AbstractEntry {

    private final String text;

    LogEntry(LogEvent logEvent, Throwable throwable, Object... inserts) {
        // The event code is passed as the identifier, so getFormattedLevelIdentifier yields it,
        // for example TE0001I.
        super(logEvent.getLevel(), throwable, logEvent.getSubsystemName(), logEvent.getEventCode());
        StringBuilder builder = new StringBuilder(getFormattedTimestamp()).append(' ').append(getFormattedThreadId()).append(' ')
            .append(getFormattedLevelIdentifier());
        for (Object insert : inserts) {
            // Each insert follows a space; a null insert prints as null, and with no inserts the
            // code ends the line.
            builder.append(' ').append(insert);
        }
        if (throwable != null) {
            builder.append(LINE_SEPARATOR).append(getThrowableStackTraceAsString(throwable));
        }
        this.text = builder.toString();
    }

    @Override
    public String getText() {
        return text;
    }
}
