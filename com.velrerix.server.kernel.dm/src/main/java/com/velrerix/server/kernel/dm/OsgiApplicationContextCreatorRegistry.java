package com.velrerix.server.kernel.dm;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.DelegatedExecutionOsgiBundleApplicationContext;
import org.springframework.osgi.extender.OsgiApplicationContextCreator;
import org.springframework.osgi.extender.support.DefaultOsgiApplicationContextCreator;

/**
 * Holds the registered {@link OsgiApplicationContextCreator}s and serves as the extender's
 * <code>applicationContextCreator</code>: the first registered creator that returns a context wins,
 * else Spring DM's default creator is asked.
 */
public final class OsgiApplicationContextCreatorRegistry implements OsgiApplicationContextCreator {

    /**
     * Static, so every registry instance and the static registerContextCreator share one set. The
     * set ignores duplicates, keeps insertion order, and iterates over a snapshot, so bind and
     * unbind may run while a context is being created.
     */
    private static final Set<OsgiApplicationContextCreator> CONTEXT_CREATORS = new CopyOnWriteArraySet<OsgiApplicationContextCreator>();

    private final OsgiApplicationContextCreator defaultContextCreator = new DefaultOsgiApplicationContextCreator();

    public static void registerContextCreator(OsgiApplicationContextCreator contextCreator) {
        CONTEXT_CREATORS.add(contextCreator);
    }

    public DelegatedExecutionOsgiBundleApplicationContext createApplicationContext(BundleContext bundleContext) throws Exception {
        // Creators are asked in registration order. A creator that returns null passes the bundle
        // on, and an exception from a creator ends the search.
        for (OsgiApplicationContextCreator contextCreator : CONTEXT_CREATORS) {
            DelegatedExecutionOsgiBundleApplicationContext applicationContext = contextCreator.createApplicationContext(bundleContext);
            if (applicationContext != null) {
                return applicationContext;
            }
        }
        // Also used when no creator is registered.
        return this.defaultContextCreator.createApplicationContext(bundleContext);
    }

    /**
     * Listener methods of the extender's <code>osgi:set</code>, so creators published later by
     * other bundles are registered, and dropped when they go away.
     */
    public void bind(OsgiApplicationContextCreator contextCreator, Map<?, ?> properties) {
        // The service properties are not used.
        registerContextCreator(contextCreator);
    }

    public void unbind(OsgiApplicationContextCreator contextCreator, Map<?, ?> properties) {
        // Removed by equals, which for most creators means the same instance that was bound.
        CONTEXT_CREATORS.remove(contextCreator);
    }
}
