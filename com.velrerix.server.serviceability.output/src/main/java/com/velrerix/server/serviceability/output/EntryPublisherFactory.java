package com.velrerix.server.serviceability.output;

/**
 * Creates entry publishers over destinations.
 */
public interface EntryPublisherFactory {

    /**
     * The publisher opens each destination, so it must be closed to release them.
     */
    EntryPublisher createEntryPublisher(Destination[] destinations);
}
