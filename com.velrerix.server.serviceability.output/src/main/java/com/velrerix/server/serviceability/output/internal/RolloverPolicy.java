package com.velrerix.server.serviceability.output.internal;

/**
 * Decides when a file is rolled, and names the rolled file.
 */
interface RolloverPolicy {

    /**
     * Text put between the file's base name and its extension when it is rolled.
     */
    String getRolloverIdentifier();

    /**
     * Given the chars written to the current file, including what it held when opened.
     */
    boolean isRolloverRequired(long numberOfCharsOutput);
}
