/*
 * Parses, compares and prints dotted version numbers. The shorter of two versions is padded with
 * zeros, so equality, ordering and hashing all ignore trailing zeros, while toString prints the
 * components exactly as stored.
 */
package com.velrerix.server.common.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A version of dotted non-negative integers such as "1.2.3". Missing trailing components count as 0,
 * so "1.2" and "1.2.0" are equal.
 */
public final class Version implements Comparable<Version> {

    /**
     * A single 0 component. It equals "0" or "0.0" and sorts below any version with a non-zero
     * component.
     */
    public static final Version MINIMUM_VERSION = new Version(Collections.singletonList(0));

    private final List<Integer> components;

    /**
     * @throws NumberFormatException if the text is not dotted non-negative integers
     */
    public Version(String version) {
        this.components = new ArrayList<Integer>();
        // The -1 limit keeps trailing empty pieces, so "1.2." and "" produce an empty component
        // that the pattern then rejects instead of dropping it.
        for (String component : version.split("\\.", -1)) {
            if (!component.matches("[0-9]+")) {
                throw new NumberFormatException("Invalid version '" + version + "'");
            }
            this.components.add(Integer.parseInt(component));
        }
    }

    public Version(List<Integer> components) {
        this.components = new ArrayList<Integer>(components);
    }

    public int compareTo(Version other) {
        int size = Math.max(this.components.size(), other.components.size());
        for (int i = 0; i < size; i++) {
            // Missing components read as 0. "1.10" against "1.9.9" compares 1 with 1, then 10 with
            // 9, and returns a positive result without reaching the third component.
            int result = Integer.compare(component(i), other.component(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private int component(int index) {
        return index < this.components.size() ? this.components.get(index) : 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        int last = this.components.size();
        // Trailing zeros are dropped so that equal versions such as "1.2" and "1.2.0" both hash
        // the list [1, 2].
        while (last > 0 && this.components.get(last - 1) == 0) {
            last--;
        }
        return this.components.subList(0, last).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Integer component : this.components) {
            builder.append(builder.length() == 0 ? "" : ".").append(component);
        }
        return builder.toString();
    }
}
