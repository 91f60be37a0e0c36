package com.velrerix.server.serviceability.logging.internal;

import com.velrerix.server.serviceability.logging.LogEvent;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.output.EntryPublisher;

/**
 * Publishes each event and flushes at once, so the log is current. With no publisher yet, events
 * are dropped.
 */
final class StandardLogService implements LogService {

    private volatile EntryPublisher entryPublisher;

    void setEntryPublisher(EntryPublisher entryPublisher) {
        this.entryPublisher = entryPublisher;
    }

    public void log(LogEvent logEvent, Object... inserts) {
        log(logEvent, null, inserts);
    }

    public void log(LogEvent logEvent, Throwable throwable, Object... inserts) {
        // Read once into a local, so the check and the use see the same publisher while another
        // thread sets it.
        EntryPublisher publisher = entryPublisher;
        if (publisher != null) {
            publisher.publish(new LogEntry(logEvent, throwable, inserts));
            // Flushing after each event pushes it through the destination's buffer to the file at
            // once.
            publisher.flush();
        }
    }
}
