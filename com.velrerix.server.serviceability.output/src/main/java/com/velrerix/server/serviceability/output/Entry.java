package com.velrerix.server.serviceability.output;

/**
 * A unit of serviceability output. The level and source let filters decide where it goes.
 */
public interface Entry {

    String getText();

    Level getLevel();

    /**
     * Matched against filter patterns, for example "a.b.C.run(4)".
     */
    String getSource();
}
