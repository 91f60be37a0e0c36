/*
 * Couples two values of possibly different types. Both are fixed at construction and only read
 * afterwards, and equals and hashCode are not overridden.
 */
package com.velrerix.server.common.math;

/**
 * An immutable pair of values.
 */
public final class OrderedPair<F, S> {

    private final F first;

    private final S second;

    public OrderedPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return this.first;
    }

    public S getSecond() {
        return this.second;
    }
}
