/*
 * Checks VersionRange parsing: '[' and ']' include their bound, '(' and ')' exclude it, an empty
 * string matches any version, a bare version is only a lower bound, and an unclosed range is
 * rejected.
 */
package com.velrerix.server.osgi.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.framework.Version;

public class VersionRangeTest {

    @Test
    public void boundsAreInclusiveOrExclusiveAsBracketed() {
        VersionRange range = new VersionRange("[1.0.0,2.0.0)");
        assertTrue(range.includes(new Version("1.0.0")));
        assertTrue(range.includes(new Version("1.9.9")));
        assertFalse(range.includes(new Version("2.0.0")));
        VersionRange open = new VersionRange("(1.0.0,2.0.0]");
        assertFalse(open.includes(new Version("1.0.0")));
        assertTrue(open.includes(new Version("2.0.0")));
        // toString gives the bracketed form back.
        assertEquals("[1.0.0,2.0.0)", range.toString());
    }

    @Test
    public void emptyMeansAnyAndBareVersionMeansAtLeast() {
        assertTrue(new VersionRange("").includes(Version.emptyVersion));
        assertTrue(new VersionRange("").includes(new Version("99.0.0")));
        // "1.5" excludes 1.4.9 and includes 7.0.0, so a bare version sets an inclusive minimum
        // with no maximum.
        assertFalse(new VersionRange("1.5").includes(new Version("1.4.9")));
        assertTrue(new VersionRange("1.5").includes(new Version("7.0.0")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unclosedRangeIsRejected() {
        // A missing closing bracket throws IllegalArgumentException.
        new VersionRange("[1.0.0,2.0.0");
    }
}
