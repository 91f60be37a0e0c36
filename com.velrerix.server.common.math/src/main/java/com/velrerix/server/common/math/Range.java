package com.velrerix.server.common.math;

/**
 * A range between a floor and a ceiling, each of which may be inclusive or exclusive.
 */
public final class Range<T extends Comparable<T>> {

    private final T floor;

    private final boolean floorInclusive;

    private final T ceiling;

    private final boolean ceilingInclusive;

    public Range(T floor, boolean floorInclusive, T ceiling, boolean ceilingInclusive) {
        this.floor = floor;
        this.floorInclusive = floorInclusive;
        this.ceiling = ceiling;
        this.ceilingInclusive = ceilingInclusive;
    }

    /**
     * With floor 1 inclusive and ceiling 5 exclusive, 1 and 4 are in and 5 is not. A floor above
     * the ceiling contains nothing.
     */
    public boolean contains(T value) {
        int fromFloor = value.compareTo(this.floor);
        int toCeiling = value.compareTo(this.ceiling);
        return (fromFloor > 0 || (this.floorInclusive && fromFloor == 0)) && (toCeiling < 0 || (this.ceilingInclusive && toCeiling == 0));
    }
}
