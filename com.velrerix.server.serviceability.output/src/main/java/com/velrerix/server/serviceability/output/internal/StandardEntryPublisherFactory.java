/*
 * Creates entry publishers over the given destinations and registers each one in a shared list so
 * they can be flushed in the background. The constructor starts a thread that flushes every
 * registered publisher under the list's lock about once a second. It also adds a shutdown hook
 * that does one last flush the same way. createEntryPublisher adds to the list under that same
 * lock.
 */
package com.velrerix.server.serviceability.output.internal;

import com.velrerix.server.serviceability.output.Destination;
import com.velrerix.server.serviceability.output.EntryPublisher;
import com.velrerix.server.serviceability.output.EntryPublisherFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Entry publisher factory implementation.
 * </p>
 * 
 */
class StandardEntryPublisherFactory implements EntryPublisherFactory {

	/**
	 * Collection of entry publishers.
	 */
	private List<EntryPublisher> entryPublishers;

	/**
	 * Monitor for entry publishers.
	 */
	private final Object entryPublishersLock;

	/**
	 * <p>
	 * Sole constructor.
	 * </p>
	 *
	 */
	StandardEntryPublisherFactory() {
		super();

		entryPublishers = new ArrayList<EntryPublisher>();
		entryPublishersLock = new Object();

		// Runs for the factory's lifetime; an interrupt during the sleep is swallowed and the loop
		// carries on.
		Thread entryPublisherFlusherThread = new Thread("EntryPublisherFlusher") {
			public void run() {
				while (true) {
					synchronized (entryPublishersLock) {
						for (EntryPublisher entryPublisher : entryPublishers) {
							entryPublisher.flush();
						}
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		
		// As a daemon this loop does not hold the JVM open at exit, so the shutdown hook does the
		// final flush.
		entryPublisherFlusherThread.setDaemon(true);
		entryPublisherFlusherThread.start();
		Runtime.getRuntime().addShutdownHook(
			new Thread("EntryPublisherFlushingShutdownHook") {
				public void run() {
					synchronized (entryPublishersLock) {
						for (EntryPublisher entryPublisher : entryPublishers) {
							entryPublisher.flush();
						}
					}
				}
			}
		);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velrerix.server.serviceability.output.EntryPublisherFactory#createEntryPublisher(com.velrerix.server.serviceability.output.Destination[])
	 */
	public EntryPublisher createEntryPublisher(Destination[] destinations) {
		EntryPublisher entryPublisher = new StandardEntryPublisher(destinations);
		
		// The flusher and the shutdown hook iterate this list, so adding without the lock could
		// break their iteration mid-loop.
		synchronized (entryPublishersLock) {
			entryPublishers.add(entryPublisher);
		}
		
		return entryPublisher;
	}

}
