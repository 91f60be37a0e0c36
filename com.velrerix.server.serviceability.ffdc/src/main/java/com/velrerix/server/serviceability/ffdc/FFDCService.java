package com.velrerix.server.serviceability.ffdc;

/**
 * Entry point taking the Throwable a dump is generated for.
 */
public interface FFDCService {
    /**
     * Generate an FFDC dump for a given exception
     * 
     * @param e -
     *            exception dump is for
     */
    public void generateDump(Throwable e);
}
