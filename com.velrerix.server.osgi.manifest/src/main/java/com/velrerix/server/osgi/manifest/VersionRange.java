package com.velrerix.server.osgi.manifest;

import org.osgi.framework.Version;

/**
 * An OSGi version range such as <code>[1.0.0,2.0.0)</code>. A bare version means that version or
 * any later one, and empty text means any version.
 */
public final class VersionRange {

    private final Version floor;

    private final boolean floorInclusive;

    /** Null when the range has no upper bound. */
    private final Version ceiling;

    private final boolean ceilingInclusive;

    /**
     * @throws IllegalArgumentException if the text is not a version or a range
     */
    public VersionRange(String range) {
        // Null is treated like empty text and means any version: floor 0.0.0 inclusive, no
        // ceiling.
        String text = range == null ? "" : range.trim();
        if (text.length() == 0) {
            this.floor = Version.emptyVersion;
            this.floorInclusive = true;
            this.ceiling = null;
            this.ceilingInclusive = false;
        } else if (text.startsWith("[") || text.startsWith("(")) {
            // The first comma splits floor from ceiling. The last character must close the range,
            // so "[1.0.0,2.0.0" is rejected because it ends in '0'.
            int comma = text.indexOf(',');
            char last = text.charAt(text.length() - 1);
            if (comma < 0 || (last != ']' && last != ')')) {
                throw new IllegalArgumentException("Invalid version range '" + range + "'");
            }
            // Version throws IllegalArgumentException for malformed text, which keeps the
            // constructor's contract.
            this.floor = new Version(text.substring(1, comma).trim());
            this.floorInclusive = text.charAt(0) == '[';
            this.ceiling = new Version(text.substring(comma + 1, text.length() - 1).trim());
            this.ceilingInclusive = last == ']';
        } else {
            this.floor = new Version(text);
            this.floorInclusive = true;
            this.ceiling = null;
            this.ceilingInclusive = false;
        }
    }

    public boolean includes(Version version) {
        int low = version.compareTo(floor);
        // For example, (1.0.0,2.0.0] excludes 1.0.0 because low is 0 and the floor is exclusive.
        if (low < 0 || (low == 0 && !floorInclusive)) {
            return false;
        }
        if (ceiling == null) {
            return true;
        }
        int high = version.compareTo(ceiling);
        return high < 0 || (high == 0 && ceilingInclusive);
    }

    @Override
    public String toString() {
        if (ceiling == null) {
            // An open-ended range prints only its floor in Version form: "1.5" prints as "1.5.0"
            // and empty text as "0.0.0".
            return floor.toString();
        }
        return (floorInclusive ? "[" : "(") + floor + "," + ceiling + (ceilingInclusive ? "]" : ")");
    }
}
