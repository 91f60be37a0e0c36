package com.velrerix.server.control.core;

/**
 * A handle on an exported control, by which it is retracted.
 */
public interface ControlHandle {

    /**
     * Retracts just the one control this handle was returned for.
     */
    void retractControl();
}
