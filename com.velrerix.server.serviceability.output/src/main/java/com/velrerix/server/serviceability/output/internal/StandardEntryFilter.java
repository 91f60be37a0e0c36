package com.velrerix.server.serviceability.output.internal;

import com.velrerix.server.serviceability.output.Entry;
import com.velrerix.server.serviceability.output.EntryFilter;
import com.velrerix.server.serviceability.output.Level;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes a name at a level when the most specific (longest) matching pattern has that level or a
 * lower one. "*" matches every name; "a.b.*" and "a.b" both match "a.b" and names starting with
 * "a.b." or "a.b(", so an entry's source "a.b.C.run(4)" matches the patterns for class "a.b.C".
 * A name no pattern matches does not pass.
 */
public class StandardEntryFilter implements EntryFilter {

    private static final String WILDCARD = "*";

    private final Map<String, Level> levels;

    public StandardEntryFilter(Map<String, Level> levels) {
        // Copied, so later changes to the caller's map do not affect this filter.
        this.levels = new HashMap<String, Level>(levels);
    }

    public boolean filter(Entry entry) {
        return filter(entry.getSource(), entry.getLevel());
    }

    public boolean filter(String name, Level level) {
        String bestPattern = null;
        for (String pattern : levels.keySet()) {
            // Among matching patterns of equal length, the winner depends on HashMap iteration
            // order.
            if (matches(pattern, name) && (bestPattern == null || pattern.length() > bestPattern.length())) {
                bestPattern = pattern;
            }
        }
        // Example: with {"*"=WARN, "a.b"=DEBUG}, "a.b.C" passes at DEBUG and above, while "x.Y"
        // needs WARN.
        return bestPattern != null && level.compareTo(levels.get(bestPattern)) >= 0;
    }

    private static boolean matches(String pattern, String name) {
        if (WILDCARD.equals(pattern)) {
            return true;
        }
        String prefix = pattern.endsWith(".*") ? pattern.substring(0, pattern.length() - 2) : pattern;
        // Requiring "." or "(" after the prefix keeps "a.bc" from matching "a.b".
        return name.equals(prefix) || name.startsWith(prefix + ".") || name.startsWith(prefix + "(");
    }

    @Override
    public String toString() {
        return levels.toString();
    }
}
