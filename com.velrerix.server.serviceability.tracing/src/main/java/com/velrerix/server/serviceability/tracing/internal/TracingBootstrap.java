package com.velrerix.server.serviceability.tracing.internal;

import com.velrerix.server.serviceability.output.Destination;
import com.velrerix.server.serviceability.output.DestinationRegistry;
import com.velrerix.server.serviceability.output.EntryFilter;
import com.velrerix.server.serviceability.output.EntryFilterFactory;
import com.velrerix.server.serviceability.output.EntryPublisher;
import com.velrerix.server.serviceability.output.EntryPublisherFactory;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.TracingService;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * <p>
 * Bootstraps the tracing service. The trace destination, entry filter and entry publisher are set up by
 * {@link #start}, which also redirects standard output and standard error through the tracing publisher. The
 * {@link TracingService} can only be published once start has been called.
 * </p>
 * 
 */
public class TracingBootstrap {

    // File name given to output trace stream.
    private static final String TRACING_FILE_DESTINATION_NAME = "trace";

    /*
     * Stores standard error as it was prior to replacing it with a trace wrapper.
     */
    private static final PrintStream ORIGINAL_SYSTEM_ERR = System.err;

    /**
     * Set by publishServices and meaningful only while servicesPublished is true. Guarded by
     * servicesPublishedLock.
     */
    private static ServiceRegistration tracingServiceRegistration;

    private static EntryFilter tracingEntryFilter;

    private static TracingService tracingService;

    /**
     * Guarded by startedLock. Nothing here sets it back to false, so start takes effect once.
     */
    private static boolean started = false;

    private static final Object startedLock = new Object();

    /**
     * Guarded by servicesPublishedLock. It toggles with publish and retract, so the service can be
     * registered again after a retract.
     */
    private static boolean servicesPublished = false;

    private static final Object servicesPublishedLock = new Object();

    /**
     * Starts the tracing service (makes all the implementation classes available).
     * 
     * @param destinationRegistry The destination registry to listen to for changes and publish tracing entries to.
     * @param entryFilterFactory The factory from which to create the trace filters.
     * @param entryPublisherFactory The factory from which to create tracing entry publishers.
     * @param rawTraceLevels A mapping of package name to trace level as specified by the administrator.
     * @param tracingDirectory The directory of the tracing file destination.
     *
     * @throws RuntimeException If the trace file destination can't be created.
     */
    public static void start(DestinationRegistry destinationRegistry, EntryFilterFactory entryFilterFactory,
        EntryPublisherFactory entryPublisherFactory, Map<String, String> rawTraceLevels, String tracingDirectory) {
        // The whole setup runs under startedLock, so concurrent calls initialise only once. Any
        // later call is a no-op and its arguments are ignored. If creating the destination throws,
        // started stays false and start can be retried.
        synchronized (startedLock) {
            if (!started) {
                Map<String, Level> traceLevels = convertToLevels(rawTraceLevels);
                Destination traceFile = createTraceDestination(destinationRegistry, tracingDirectory);
                tracingEntryFilter = createEntryFilter(entryFilterFactory, traceLevels);

                // Inheritable, so threads created by a thread that set an application name see the
                // same name. The accessor and the service share this one instance.
                InheritableThreadLocal<String> applicationNameThreadLocal = new InheritableThreadLocal<String>();

                /*
                 * Create the initial entry publisher for the trace destination.
                 */
                EntryPublisher entryPublisher = entryPublisherFactory.createEntryPublisher(new Destination[] { traceFile });
                EntryPublisherAccessor accessor = new EntryPublisherAccessor(tracingEntryFilter, entryPublisher, traceFile,
                    applicationNameThreadLocal, destinationRegistry, entryPublisherFactory, tracingDirectory,
                    traceLevels);
                // The accessor is installed before the streams are redirected, because the
                // wrappers publish through it.
                InternalTracerFactory.setTracingComponentsAccessor(accessor);

                tracingService = new StandardTracingService(tracingEntryFilter, applicationNameThreadLocal);

                started = true;

                // Route standard output and standard error through the tracing publisher.
                TracingPrintStreamWrapper wrapper = new TracingPrintStreamWrapper(System.out, accessor, "System.out", Level.INFO);
                System.setOut(wrapper);

                // ORIGINAL_SYSTEM_ERR was captured when this class was initialised, before this
                // replacement, so getOriginalSystemErr still reaches the unwrapped stream.
                wrapper = new TracingPrintStreamWrapper(System.err, accessor, "System.err", Level.ERROR);
                System.setErr(wrapper);
            }
        }
    }

    /**
     * Publish the services to the registry.
     * 
     * @param bundleContext The bundleContext of the bundle to publish the services with.
     * 
     * @throws IllegalStateException If start wasn't called prior.
     */
    public static void publishServices(BundleContext bundleContext) {
        // The two locks are taken one after the other and never nested. Repeated calls register
        // the service only once.
        synchronized (startedLock) {
            if (!started)
                throw new IllegalStateException("Start must have been called prior to service publication.");
        }
        synchronized (servicesPublishedLock) {
            if (!servicesPublished) {
                tracingServiceRegistration = bundleContext.registerService(TracingService.class.getName(), tracingService, null);
                servicesPublished = true;
            }
        }
    }

    /**
     * Retract the services from the registry of the framework.
     */
    public static void retractServices() {
        // Does nothing if nothing is published. After a retract, publishServices registers afresh.
        synchronized (servicesPublishedLock) {
            if (servicesPublished) {
                tracingServiceRegistration.unregister();
                servicesPublished = false;
            }
        }
    }

    /**
     * Helper method to create the entry filter.
     *
     * @param entryFilterFactory The Entry Filter Factory from which to create the filters.
     * @param traceLevels The trace levels as given to the destination.
     * 
     * @return The entry filter.
     */
    private static EntryFilter createEntryFilter(EntryFilterFactory entryFilterFactory, Map<String, Level> traceLevels) {
        return entryFilterFactory.createEntryFilter(traceLevels);
    }

    /**
     * Helper method to create the file destination for tracing. The name is "trace" and the URI is "trace" or "trace" &
     * tracingDirectory
     * 
     * @param destinationRegistry The destination registry on which to create the trace file.
     * @param tracingDirectory The directory.
     * 
     * @throws RuntimeException If an IOException occurs in creating the trace file.
     * 
     * @return The tracing destination.
     */
    private static Destination createTraceDestination(DestinationRegistry destinationRegistry, String tracingDirectory) {
        try {
            Destination traceDestination;
            // With a null directory, the registry's two-argument form chooses the location.
            if (tracingDirectory != null) {
                traceDestination = destinationRegistry.createFileDestination(TRACING_FILE_DESTINATION_NAME, TRACING_FILE_DESTINATION_NAME, tracingDirectory);
            } else {
                traceDestination = destinationRegistry.createFileDestination(TRACING_FILE_DESTINATION_NAME, TRACING_FILE_DESTINATION_NAME);
            }
            return traceDestination;
        } catch (IOException ioe) {
            // Tracing cannot proceed without its destination, so the failure is rethrown unchecked.
            throw new RuntimeException("Unable to create file destination for tracing", ioe);
        }
    }

    /**
     * Helper method that given a map of identifiers [String -> String] will create an equivalent map of [String ->
     * Level]. Level types that can not be returned from the static Level.valueOf method will be silently dropped.
     * 
     * @param specificLevels The specific levels provided from the user.
     * 
     * @return The converted levels.
     */
    private static Map<String, Level> convertToLevels(Map<String, String> specificLevels) {
        // A null input yields an empty map, never null. Values are upper-cased with
        // Locale.ENGLISH, so "info" maps to Level.INFO whatever the default locale is.
        Map<String, Level> convertedMap = new HashMap<String, Level>();
        if (specificLevels != null) {
            for (String identifier : specificLevels.keySet()) {
                try {
                    convertedMap.put(identifier, Level.valueOf(specificLevels.get(identifier).toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException iae) {
                    // an invalid level drops the entry for that identifier
                }
            }
            return convertedMap;
        } else
            return convertedMap;
    }

    /**
     * Gives access to the original (pre-wrapped) standard error stream.
     * 
     * @return The standard error stream as it was before tracing replaced it.
     */
    public static PrintStream getOriginalSystemErr() {
        // This is the stream captured at class initialisation, not the current System.err.
        return ORIGINAL_SYSTEM_ERR;
    }
}
