package com.velrerix.server.serviceability.output;

/**
 * Publishes entries to its destinations.
 */
public interface EntryPublisher {

    void publish(Entry entry);

    void flush();

    /**
     * Closes each destination once, releasing this publisher's hold on it.
     */
    void close();
}
