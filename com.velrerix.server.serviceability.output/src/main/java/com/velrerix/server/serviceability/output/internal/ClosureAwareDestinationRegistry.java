package com.velrerix.server.serviceability.output.internal;

import com.velrerix.server.serviceability.output.Destination;

/**
 * Told when one of its destinations has been closed for the last time.
 */
interface ClosureAwareDestinationRegistry {

    /**
     * Called after the final flush and the writer close, so the name may then be reused.
     */
    void destinationClosed(Destination destination);
}
