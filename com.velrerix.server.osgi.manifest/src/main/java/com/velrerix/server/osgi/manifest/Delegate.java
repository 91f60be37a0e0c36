package com.velrerix.server.osgi.manifest;

/**
 * Holds one manifest header of a bundle manifest.
 */
interface Delegate {

    /**
     * Throws FatalParseException when the header's value is not valid.
     */
    void checkHeaderValidity();
}
