/*
 * Tracks the service dependencies that bundle application contexts are still waiting for. A
 * wait-starting event adds an entry stamped with the current time, any other dependency event
 * removes it, and any other context event clears every entry of that bundle. dump lists whatever
 * is left. Adding and removing both key on the text that describe builds, so the same bundle and
 * dependency must produce the same text each time.
 */
package com.velrerix.server.concurrent.core;

import com.velrerix.server.serviceability.ffdc.DumpWriter.ListWriter;
import com.velrerix.server.serviceability.ffdc.DumpWriter.SectionWriter;
import com.velrerix.server.serviceability.ffdc.Dumpable;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextEvent;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextListener;
import org.springframework.osgi.extender.event.BootstrappingDependencyEvent;
import org.springframework.osgi.service.importer.OsgiServiceDependency;
import org.springframework.osgi.service.importer.event.OsgiServiceDependencyEvent;
import org.springframework.osgi.service.importer.event.OsgiServiceDependencyWaitStartingEvent;

/**
 * Keeps, from the extender's events, the service dependencies application contexts are waiting for, and writes them
 * into dumps.
 */
final class ApplicationContextDependencyMonitor implements OsgiBundleApplicationContextListener, Dumpable {

	/**
	 * The key describes one wait and the value is when it started. A repeated start for the same
	 * key replaces the time.
	 */
	private final Map<String, Date> waits = new ConcurrentHashMap<String, Date>();

	public void onOsgiApplicationEvent(OsgiBundleApplicationContextEvent event) {
		Bundle bundle = event.getBundle();
		if (event instanceof BootstrappingDependencyEvent) {
			OsgiServiceDependencyEvent dependencyEvent = ((BootstrappingDependencyEvent) event).getDependencyEvent();
			String wait = describe(bundle, dependencyEvent.getServiceDependency());
			if (dependencyEvent instanceof OsgiServiceDependencyWaitStartingEvent) {
				this.waits.put(wait, new Date());
			} else {
				// The wait ended or timed out.
				this.waits.remove(wait);
			}
		} else {
			// The context was refreshed, failed or closed: it waits for nothing any more.
			String prefix = describe(bundle, null);
			// Iterating a ConcurrentHashMap's key set while removing from the map is allowed and
			// does not throw ConcurrentModificationException.
			for (String wait : this.waits.keySet()) {
				// The prefix ends in ": ", so it matches the entries built for this bundle's
				// symbolic name and version.
				if (wait.startsWith(prefix)) {
					this.waits.remove(wait);
				}
			}
		}
	}

	public void dump(SectionWriter writer) {
		ListWriter<SectionWriter> list = writer.list("application-context-dependency-waits");
		for (Map.Entry<String, Date> wait : this.waits.entrySet()) {
			// Each wait becomes one map entry in the list, giving its description and its start
			// time, and is ended before the next one starts.
			list.map().scalar("waiting", wait.getKey()).scalar("since", wait.getValue()).end();
		}
		list.end();
	}

	private static String describe(Bundle bundle, OsgiServiceDependency dependency) {
		// Builds "<symbolic name> <version>: bean '<bean>' waits for <filter>". A null dependency
		// gives only the leading part, which is why that part works as a prefix for all of one
		// bundle's waits.
		String context = bundle.getSymbolicName() + " " + bundle.getVersion() + ": ";
		return dependency == null ? context
				: context + "bean '" + dependency.getBeanName() + "' waits for " + dependency.getServiceFilter();
	}
}
