package com.velrerix.server.serviceability.output;

/**
 * Somewhere entries are written. Each open() is matched by one close().
 */
public interface Destination {

    void write(Entry entry);

    void flush();

    void close();

    /**
     * Each user opens before writing. The close matching the last open releases it.
     */
    void open();
}
