/*
 * Checks version parsing, zero-padded ordering, equality and hashing, rejection of malformed text,
 * and inclusive and exclusive range bounds for integers and versions.
 */
package com.velrerix.server.common.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class VersionRangeTest {

    @Test
    public void versionsParseAndOrderWithMissingPartsAsZero() {
        assertEquals("1.2.3", new Version("1.2.3").toString());
        // Components compare as numbers, so 10 beats 9 even though "1.10" sorts lower as text.
        assertTrue(new Version("1.10").compareTo(new Version("1.9.9")) > 0);
        assertEquals(new Version("1.2"), new Version(Arrays.asList(1, 2, 0)));
        assertEquals(new Version("1.2").hashCode(), new Version("1.2.0").hashCode());
        assertTrue(Version.MINIMUM_VERSION.compareTo(new Version("0.0.1")) < 0);
    }

    @Test
    public void badVersionTextIsRejected() {
        for (String bad : new String[] { "", "1..2", "1.2.", "1.-2", "1.2.RELEASE" }) {
            try {
                new Version(bad);
                // Reached only if the constructor accepted the text. AssertionError is not a
                // NumberFormatException, so it escapes the catch and fails the test.
                throw new AssertionError(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void rangeBoundsAreInclusiveOrExclusive() {
        Range<Integer> range = new Range<Integer>(1, true, 5, false);
        assertTrue(range.contains(1));
        assertTrue(range.contains(4));
        assertFalse(range.contains(5));
        assertFalse(range.contains(0));
        Range<Version> versions = new Range<Version>(new Version("1"), false, new Version("2"), true);
        // "1.0.0" equals the exclusive floor "1", so it falls outside, while "2.0" equals the
        // inclusive ceiling and is inside.
        assertFalse(versions.contains(new Version("1.0.0")));
        assertTrue(versions.contains(new Version("2.0")));
    }
}
