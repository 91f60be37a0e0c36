/*
 * Checks that the longest matching pattern sets the threshold and that an empty map passes
 * nothing.
 */
package com.velrerix.server.serviceability.output.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.server.serviceability.output.Level;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StandardEntryFilterTest {

    @Test
    public void mostSpecificMatchingPatternSetsTheThreshold() {
        Map<String, Level> levels = new HashMap<String, Level>();
        levels.put("*", Level.INFO);
        levels.put("com.velrerix.server.*", Level.WARN);
        levels.put("com.a.B", Level.DEBUG);
        StandardEntryFilter filter = new StandardEntryFilter(levels);

        // Both "*" and "com.velrerix.server.*" match, and the longer one wins, so the threshold is
        // WARN and INFO fails.
        assertFalse(filter.filter("com.velrerix.server.X", Level.INFO));
        assertTrue(filter.filter("com.velrerix.server.X", Level.WARN));
        // "org.X" matches only "*", so INFO passes and DEBUG does not.
        assertTrue(filter.filter("org.X", Level.INFO));
        assertFalse(filter.filter("org.X", Level.DEBUG));
        // The name starts with "com.a.B.", so the DEBUG level of pattern com.a.B applies.
        assertTrue(filter.filter("com.a.B.run(3)", Level.DEBUG));
        assertFalse(new StandardEntryFilter(Collections.<String, Level> emptyMap()).filter("org.X", Level.ERROR));
    }
}
