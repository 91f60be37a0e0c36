package com.velrerix.server.serviceability.ffdc;

/**
 * Turns one Throwable into a dump file per call.
 */
public interface DumpGenerator {
    /**
     * Create a dump file for the given exception.
     * 
     * @param exception the exception the dump is for
     */
    public void createDumpFile(Throwable exception);
}
