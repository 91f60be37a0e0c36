/*
 * Makes a new StandardEntryFilter on every call. That filter copies the map, so changing the
 * caller's map afterwards leaves the filter as it was.
 */
package com.velrerix.server.serviceability.output.internal;

import com.velrerix.server.serviceability.output.EntryFilter;
import com.velrerix.server.serviceability.output.EntryFilterFactory;
import com.velrerix.server.serviceability.output.Level;

import java.util.Map;

class StandardEntryFilterFactory implements EntryFilterFactory {

    public EntryFilter createEntryFilter(Map<String, Level> levels) {
        return new StandardEntryFilter(levels);
    }
}
