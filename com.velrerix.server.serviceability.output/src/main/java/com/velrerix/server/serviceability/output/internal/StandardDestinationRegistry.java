package com.velrerix.server.serviceability.output.internal;

import com.velrerix.server.serviceability.output.Destination;
import com.velrerix.server.serviceability.output.DestinationRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds file destinations by name: asking again for a name still open returns the same
 * destination. A destination is dropped once its last close has run, so the name can be reused.
 * Files roll when they reach {@link #MAXIMUM_FILE_SIZE} characters.
 */
class StandardDestinationRegistry implements DestinationRegistry, ClosureAwareDestinationRegistry {

    /**
     * 10 * 1024 * 1024 = 10,485,760 characters.
     */
    private static final long MAXIMUM_FILE_SIZE = 10 * 1024 * 1024;

    private final Map<String, Destination> destinations = new HashMap<String, Destination>();

    public synchronized Destination createFileDestination(String name, String fileName, String dir) throws IOException {
        Destination destination = destinations.get(name);
        if (destination == null) {
            File file = new File(dir, fileName + ".log");
            File parent = file.getAbsoluteFile().getParentFile();
            // The result is ignored. A directory that can't be made shows up as the IOException
            // from opening the file.
            parent.mkdirs();
            destination = new WriterDestination(new RollingFileWriter(file, new StandardRolloverPolicy(MAXIMUM_FILE_SIZE)), this);
            destinations.put(name, destination);
        }
        return destination;
    }

    public Destination createFileDestination(String name, String fileName) throws IOException {
        // With a null dir, new File(null, name) resolves against the current directory.
        return createFileDestination(name, fileName, null);
    }

    public synchronized void destinationClosed(Destination destination) {
        // Removes by value, because the destination does not know its own name.
        destinations.values().remove(destination);
    }
}
