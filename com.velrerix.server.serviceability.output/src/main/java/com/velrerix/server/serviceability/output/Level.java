package com.velrerix.server.serviceability.output;

/**
 * The levels of serviceability output, from the most detailed to the most severe.
 */
public enum Level {
    /**
     * The order matters: filters compare ordinals, so ERROR passes a WARN threshold and DEBUG does
     * not.
     */
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
