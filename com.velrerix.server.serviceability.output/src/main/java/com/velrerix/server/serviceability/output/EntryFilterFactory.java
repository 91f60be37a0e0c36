package com.velrerix.server.serviceability.output;

import java.util.Map;

/**
 * Creates entry filters from a map of name pattern to level.
 */
public interface EntryFilterFactory {

    /**
     * Keys are name patterns such as "*" or "a.b.*".
     */
    EntryFilter createEntryFilter(Map<String, Level> levels);
}
