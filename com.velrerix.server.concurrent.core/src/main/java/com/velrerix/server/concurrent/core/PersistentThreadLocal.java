package com.velrerix.server.concurrent.core;

/**
 * Marker interface denoting to the accessors that they should not remove the thread local state after each execution run.
 */
interface PersistentThreadLocal {
}
