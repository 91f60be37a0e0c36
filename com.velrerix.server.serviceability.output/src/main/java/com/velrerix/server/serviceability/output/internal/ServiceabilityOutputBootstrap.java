/*
 * Holds one process-wide set of output services in static fields: start() fills them, the getters
 * hand them out, and publishServices registers them with OSGi. Every method synchronizes on the
 * class, so the fields are always read and set under one lock. start must come before
 * publishServices, and both are idempotent.
 */
package com.velrerix.server.serviceability.output.internal;

import com.velrerix.server.serviceability.output.DestinationRegistry;
import com.velrerix.server.serviceability.output.EntryFilterFactory;
import com.velrerix.server.serviceability.output.EntryPublisherFactory;

import org.osgi.framework.BundleContext;

/**
 * Creates the destination registry and the publisher and filter factories once, before OSGi
 * starts, and later publishes them as services under their interface names.
 */
public final class ServiceabilityOutputBootstrap {

    private static DestinationRegistry destinationRegistry;

    private static EntryPublisherFactory entryPublisherFactory;

    private static EntryFilterFactory entryFilterFactory;

    /**
     * Set once registration has run, so a second publishServices call registers nothing, even with
     * another bundle context.
     */
    private static boolean servicesPublished;

    /**
     * Later calls do nothing.
     */
    public static synchronized void start() {
        // The registry doubles as the started flag, because all three fields are set together
        // under the lock.
        if (destinationRegistry == null) {
            destinationRegistry = new StandardDestinationRegistry();
            entryPublisherFactory = new StandardEntryPublisherFactory();
            entryFilterFactory = new StandardEntryFilterFactory();
        }
    }

    /**
     * Returns null until start() has run.
     */
    public static synchronized DestinationRegistry getDestinationRegistry() {
        return destinationRegistry;
    }

    public static synchronized EntryPublisherFactory getEntryPublisherFactory() {
        return entryPublisherFactory;
    }

    public static synchronized EntryFilterFactory getEntryFilterFactory() {
        return entryFilterFactory;
    }

    /**
     * Registers the three services once.
     *
     * @throws IllegalStateException if start was not called first
     */
    public static synchronized void publishServices(BundleContext bundleContext) {
        // Checking the registry is enough, since the factories are set whenever it is.
        if (destinationRegistry == null) {
            throw new IllegalStateException("Start must have been called prior to service publication.");
        }
        if (!servicesPublished) {
            bundleContext.registerService(DestinationRegistry.class.getName(), destinationRegistry, null);
            bundleContext.registerService(EntryPublisherFactory.class.getName(), entryPublisherFactory, null);
            bundleContext.registerService(EntryFilterFactory.class.getName(), entryFilterFactory, null);
            servicesPublished = true;
        }
    }
}
