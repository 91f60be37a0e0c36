package com.velrerix.server.serviceability.output;

/**
 * Decides whether entries, or a name at a level, pass.
 */
public interface EntryFilter {

    boolean filter(Entry entry);

    /**
     * True means the name passes at that level.
     */
    boolean filter(String name, Level level);
}
