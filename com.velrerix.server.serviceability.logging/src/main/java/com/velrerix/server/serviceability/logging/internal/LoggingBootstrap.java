/*
 * Holds the one StandardLogService from class load and, when start is called, gives it a publisher
 * that writes to a file destination in logsDir.
 */
package com.velrerix.server.serviceability.logging.internal;

import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.output.Destination;
import com.velrerix.server.serviceability.output.DestinationRegistry;
import com.velrerix.server.serviceability.output.EntryPublisherFactory;

import java.io.IOException;

/**
 * Points the log service at <code>&lt;logsDir&gt;/log.log</code>.
 */
public final class LoggingBootstrap {

    private static final String LOG_FILE_NAME = "log";

    /**
     * Exists before start, so callers can hold it early; its events are dropped until start sets
     * the publisher, and a later start replaces it.
     */
    private static final StandardLogService LOG_SERVICE = new StandardLogService();

    /**
     * @throws RuntimeException if the log file destination can't be created
     */
    public static void start(String logsDir, DestinationRegistry destinationRegistry, EntryPublisherFactory entryPublisherFactory) {
        try {
            Destination destination = destinationRegistry.createFileDestination(LOG_FILE_NAME, LOG_FILE_NAME, logsDir);
            LOG_SERVICE.setEntryPublisher(entryPublisherFactory.createEntryPublisher(new Destination[] { destination }));
        } catch (IOException ioe) {
            // The IOException becomes unchecked, and the service keeps its previous publisher.
            throw new RuntimeException("Unable to create file destination for logging", ioe);
        }
    }

    public static LogService getLogService() {
        return LOG_SERVICE;
    }
}
