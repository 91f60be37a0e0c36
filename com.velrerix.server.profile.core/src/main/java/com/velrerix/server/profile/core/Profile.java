/*
 * Lets callers wait, up to a timeout in seconds, for startup to finish.
 */
package com.velrerix.server.profile.core;

public interface Profile {

    boolean waitUntilStarted(int timeoutInSeconds);

}
