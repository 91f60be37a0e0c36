package com.velrerix.server.serviceability.output.internal;

import com.velrerix.server.serviceability.output.Destination;
import com.velrerix.server.serviceability.output.Entry;
import com.velrerix.server.serviceability.output.EntryPublisher;

/**
 * Writes every entry to all its destinations. It opens each destination when created and closes
 * each once on close, so a destination shared by several publishers stays open until the last
 * one closes.
 */
class StandardEntryPublisher implements EntryPublisher {

    private final Destination[] destinations;

    StandardEntryPublisher(Destination[] destinations) {
        // Cloned, so later changes to the caller's array change neither where entries go nor what
        // close releases.
        this.destinations = destinations.clone();
        for (Destination destination : this.destinations) {
            // Each open here is matched by one close in close(), so close() is to be called once.
            destination.open();
        }
    }

    public void publish(Entry entry) {
        for (Destination destination : destinations) {
            // The write only buffers. Entries reach the file on flush or when a buffer segment
            // fills.
            destination.write(entry);
        }
    }

    public void flush() {
        for (Destination destination : destinations) {
            destination.flush();
        }
    }

    public void close() {
        for (Destination destination : destinations) {
            destination.close();
        }
    }
}
