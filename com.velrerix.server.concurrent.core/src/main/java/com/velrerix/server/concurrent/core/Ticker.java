package com.velrerix.server.concurrent.core;

/**
 * Identifies an action that a {@link RepeatScheduler} repeats.
 */
public interface Ticker {
}
