/*
 * Picks the publisher for the application named on the calling thread, building a publisher for
 * each name on first use and caching it. Each application publisher writes to a shared global
 * destination and to that application's own trace file. Tracers call getCurrentEntryPublisher, ask
 * its filter whether a class and level are enabled, then publish. Threads without a name use the
 * default publisher. applicationDeployed builds the publisher with the application's configured
 * levels, and applicationUndeployed closes it and removes it from the cache. The cache is static,
 * so every instance shares it, and each lookup or removal runs under
 * applicationTracingComponentsLock.
 */
package com.velrerix.server.serviceability.tracing.internal;

import com.velrerix.server.serviceability.output.Destination;
import com.velrerix.server.serviceability.output.DestinationRegistry;
import com.velrerix.server.serviceability.output.Entry;
import com.velrerix.server.serviceability.output.EntryFilter;
import com.velrerix.server.serviceability.output.EntryPublisher;
import com.velrerix.server.serviceability.output.EntryPublisherFactory;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.output.internal.StandardEntryFilter;
import com.velrerix.server.serviceability.tracing.TraceEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the entry publisher for the application bound to the current thread, creating
 * per-application publishers on demand.
 *
 */
public class EntryPublisherAccessor {

    /**
     * Because the name is inheritable, a thread created after a name is set carries that name. A
     * null thread-local sends every call to the default publisher.
     */
    private final InheritableThreadLocal<String> applicationNames;

    private final EntryPublisherFactory entryPublisherFactory;

    private final DestinationRegistry destinationRegistry;

    private final String rootTraceFileLocation;

    private final Object applicationTracingComponentsLock = new Object();

    /**
     * Built with no filters, so filter(name, level) on it returns false for every class and level.
     */
    private static final FilteringEntryPublisher CREATION_IN_PROGRESS = new FilteringEntryPublisher(null);

    private static final String TRACE_FILE_NAME = "trace";

    /**
     * Maps each application name to its publisher. The map may also hold the placeholder while a
     * publisher is being built, or the default publisher when building one failed.
     */
    private static final Map<String, FilteringEntryPublisher> entryPublisherByApplicationName = new HashMap<String, FilteringEntryPublisher>();

    private final Destination globalDestination;

    private final FilteringEntryPublisher defaultEntryPublisher;

    private final EntryFilter defaultEntryFilter;

    /**
     * Server packages are held at WARN unless a global level overrides them. This filter is used
     * only when a thread's application gets a publisher before applicationDeployed has built one.
     */
    private final EntryFilter defaultApplicationEntryFilter;

    /**
     * Stored as given and read again at every deployment, where the application's own levels
     * override it.
     */
    private final Map<String, Level> globalTraceLevels;

    EntryPublisherAccessor(EntryFilter defaultEntryFilter, EntryPublisher defaultEntryPublisher, Destination globalDestination,
            InheritableThreadLocal<String> applicationNameThreadLocal, DestinationRegistry destinationRegistry,
            EntryPublisherFactory entryPublisherFactory, String rootTraceFileLocation, Map<String, Level> globalSpecificTraceLevels) {

        // The global destination is wrapped here once and shared by every application publisher.
        // An entry reaches it only if the default filter accepts that entry.
        this.globalDestination = new FilteringDestination(defaultEntryFilter, globalDestination);
        this.defaultEntryPublisher = new FilteringEntryPublisher(defaultEntryPublisher, defaultEntryFilter);
        this.defaultEntryFilter = defaultEntryFilter;
        this.applicationNames = applicationNameThreadLocal;
        this.destinationRegistry = destinationRegistry;
        this.entryPublisherFactory = entryPublisherFactory;
        this.rootTraceFileLocation = rootTraceFileLocation;
        this.globalTraceLevels = globalSpecificTraceLevels;

        // By default, only warnings and above from the server's own packages
        Map<String, Level> specificLevels = new HashMap<String, Level>();
        specificLevels.put("com.velrerix.server.*", Level.WARN);
        // Globals are added after the server package default, so a global level for
        // "com.velrerix.server.*" overrides WARN.
        if(globalSpecificTraceLevels != null) {
            for(String identifier:globalSpecificTraceLevels.keySet()) {
                specificLevels.put(identifier, globalSpecificTraceLevels.get(identifier));
            }
        }
        this.defaultApplicationEntryFilter = new StandardEntryFilter(specificLevels);
    }

    FilteringEntryPublisher getCurrentEntryPublisher() {

        // An accessor built without a thread-local cannot tell applications apart, so every call
        // uses the default publisher.
        if (applicationNames != null) {
            String applicationName = applicationNames.get();
            if (applicationName != null) {
                // The filter passed here matters only when no publisher is cached for the name
                // yet. Otherwise the cached publisher keeps the filter it was built with.
                return getEntryPublisher(applicationName, defaultApplicationEntryFilter);
            }
        }

        return defaultEntryPublisher;
    }

    FilteringEntryPublisher getEntryPublisher(String applicationName, EntryFilter applicationEntryFilter) {
        FilteringEntryPublisher applicationEntryPublisher = null;

        // The monitor is reentrant. A trace call made on this same thread while a publisher is
        // being built finds the placeholder and publishes nothing, instead of starting a second
        // build for the same name.
        synchronized (applicationTracingComponentsLock) {
            applicationEntryPublisher = entryPublisherByApplicationName.get(applicationName);
            if (applicationEntryPublisher == null) {
                entryPublisherByApplicationName.put(applicationName, CREATION_IN_PROGRESS);

                applicationEntryPublisher = createEntryPublisherForApplication(applicationName, applicationEntryFilter);
                // The default publisher returned after an IOException is cached as well, so the
                // name keeps using it until the application is undeployed.
                entryPublisherByApplicationName.put(applicationName, applicationEntryPublisher);
            }
        }

        return applicationEntryPublisher;
    }

    private FilteringEntryPublisher createEntryPublisherForApplication(String applicationName, EntryFilter applicationEntryFilter) {
        try {
            Destination applicationTraceDestination = createApplicationTraceDestination(applicationName, applicationEntryFilter);

            // Each entry goes to both destinations, and each destination applies its own filter,
            // so one entry can land in the global output, the application file, both or neither.
            Destination[] destinations = new Destination[] { globalDestination, applicationTraceDestination };
            // The publisher's filter check passes if either the default or the application filter
            // accepts, so tracers build entries that at least one destination could take.
            return new FilteringEntryPublisher(entryPublisherFactory.createEntryPublisher(destinations), defaultEntryFilter, applicationEntryFilter);
        }
        catch (IOException e) {
            // Fall back to the default publisher
        }

        // Any IOException while creating the file destination leaves the application on the shared
        // default publisher.
        return defaultEntryPublisher;
    }

    private Destination createApplicationTraceDestination(String applicationName, EntryFilter applicationEntryFilter) throws IOException {

        Destination applicationTraceDestination;
        // For example, rootTraceFileLocation "logs" and application "shop" give "logs" + separator
        // + "shop" as the third argument. With no root, the bare name "shop" is used.
        if (rootTraceFileLocation != null) {
            applicationTraceDestination = destinationRegistry.createFileDestination("trace-" + applicationName,
                      TRACE_FILE_NAME, rootTraceFileLocation + File.separatorChar + applicationName);
        }
        else {
            applicationTraceDestination = destinationRegistry.createFileDestination("trace-" + applicationName, TRACE_FILE_NAME, applicationName);
        }

        applicationTraceDestination = new FilteringDestination(applicationEntryFilter, applicationTraceDestination);

        return applicationTraceDestination;
    }
    /**
     * publish forwards every entry without checking. Callers must ask filter(name, level) first,
     * and the destinations apply their own filters again on write.
     */
    static class FilteringEntryPublisher implements EntryPublisher {

        EntryFilter[] entryFilters;

        EntryPublisher entryPublisher;

        public FilteringEntryPublisher(EntryPublisher entryPublisher, EntryFilter... entryFilters) {
            this.entryPublisher = entryPublisher;
            this.entryFilters = entryFilters;
        }

        @Override
        public void close() {
            entryPublisher.close();
        }

        @Override
        public void flush() {
            entryPublisher.flush();
        }

        @Override
        public void publish(Entry entry) {
            entryPublisher.publish(entry);
        }

        /**
         * Filters are ORed: the first filter that accepts returns true, and false comes back only
         * when all reject or the array is empty.
         */
        boolean filter(Entry entry) {
            for (EntryFilter entryFilter : entryFilters) {
                if (entryFilter.filter(entry)) {
                    return true;
                }
            }
            return false;
        }

        boolean filter(String name, Level level) {
            for (EntryFilter entryFilter : entryFilters) {
                // A null filter counts as accepting, so a publisher built with a null default
                // filter reports every class and level as enabled.
                if (entryFilter == null || entryFilter.filter(name, level)) {
                    return true;
                }
            }
            return false;
        }

    }

    static class FilteringDestination implements Destination {

        private Destination destination;
        private EntryFilter entryFilter;

        FilteringDestination(EntryFilter entryFilter, Destination destination) {
            this.entryFilter = entryFilter;
            this.destination = destination;
        }

        @Override
        public void close() {
            destination.close();
        }

        @Override
        public void flush() {
            destination.flush();
        }

        @Override
        public void write(Entry entry) {
            // Entries the filter rejects are dropped silently. close, flush and open pass straight
            // through to the wrapped destination.
            if (entryFilter.filter(entry)) {
                destination.write(entry);
            }
        }

        public void open() {
            destination.open();
        }

    }

    /**
     * Removes the name's entry and closes its publisher, unless that is the default publisher it fell
     * back to; the next lookup for the name builds a new one.
     */
    void applicationUndeployed(String applicationName) {

        // A null name is ignored, because the cache never holds a null key from the current-thread
        // path.
        if (applicationName != null) {
            synchronized (applicationTracingComponentsLock) {
                EntryPublisher entryPublisher = entryPublisherByApplicationName.remove(applicationName);
                if (entryPublisher != null && entryPublisher != defaultEntryPublisher) {
                    entryPublisher.close();
                }
            }
        }
    }

    /**
     * Publish an entry logging the trace configuration of a deployed application
     *
     * @param applicationName
     * @param configuredLevels
     */
    void applicationDeployed(String applicationName, Map<String, Level> configuredLevels) {

        // Precedence grows in step order: globals first, then the application's configured levels,
        // then the fixed server-package level.
        Map<String, Level> applicationLevels = new HashMap<String, Level>();

        if (globalTraceLevels != null) {
            applicationLevels.putAll(globalTraceLevels);
        }
        // configuredLevels must not be null, since putAll on null throws NullPointerException.
        applicationLevels.putAll(configuredLevels);

        // By default, only warnings and above from the server's own packages
        applicationLevels.put("com.velrerix.server.*", Level.WARN);

        // Only a missing catch-all is filled in. For example, configured {"*": DEBUG} keeps DEBUG,
        // while an empty map gets "*" at INFO.
        if(applicationLevels.get("*") == null) {
            applicationLevels.put("*", Level.INFO);
        }

        EntryFilter applicationEntryFilter = new StandardEntryFilter(applicationLevels);

        // If a publisher is already cached for the name, that publisher is returned and this
        // filter is not applied to it. The configuration entry below still shows the new filter.
        EntryPublisher publisher = getEntryPublisher(applicationName, applicationEntryFilter);

        TraceEntry entry = new TraceEntry(applicationName, "Trace configuration: " + applicationEntryFilter, Level.INFO, Level.INFO.toString());


        // Published without a filter check, so the configuration line is always handed to the
        // publisher's destinations, whose own filters then decide.
        publisher.publish(entry);
    }


}
