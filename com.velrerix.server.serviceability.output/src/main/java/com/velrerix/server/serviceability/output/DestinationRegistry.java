package com.velrerix.server.serviceability.output;

import java.io.IOException;

/**
 * Creates named file destinations. The file is <code>&lt;dir&gt;/&lt;fileName&gt;.log</code>.
 */
public interface DestinationRegistry {

    /**
     * name identifies the destination. ".log" is appended to fileName, so pass it without an
     * extension.
     */
    Destination createFileDestination(String name, String fileName, String dir) throws IOException;

    /**
     * The file is created relative to the current directory.
     */
    Destination createFileDestination(String name, String fileName) throws IOException;
}
