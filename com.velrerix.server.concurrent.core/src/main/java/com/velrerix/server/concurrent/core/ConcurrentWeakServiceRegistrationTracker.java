package com.velrerix.server.concurrent.core;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceRegistration;

/**
 * Records objects, without keeping them alive, with their owner and a service registration made for them. When a
 * recorded object that is {@link Terminable} terminates, its registration is withdrawn.
 */
final class ConcurrentWeakServiceRegistrationTracker<T, O> {

	/**
	 * Backed by ConcurrentHashMap, since termination callbacks can run on threads other than the
	 * one calling record.
	 */
	private final Set<Entry<T, O>> entries = Collections.newSetFromMap(new ConcurrentHashMap<Entry<T, O>, Boolean>());

	public void record(T object, O owner, ServiceRegistration registration) {
		final Entry<T, O> entry = new Entry<T, O>(object, owner, registration);
		this.entries.add(entry);
		if (object instanceof Terminable) {
			((Terminable) object).onTerminated(new Runnable() {

				public void run() {
					unregister(entry);
				}
			});
		}
	}

	private void unregister(Entry<T, O> entry) {
		// remove returns true only once per entry, so each registration is withdrawn here at most
		// once.
		if (this.entries.remove(entry)) {
			try {
				entry.registration.unregister();
			} catch (IllegalStateException e) {
				// Already withdrawn, with the bundle that made it.
			}
		}
	}

	/**
	 * An object that runs a callback once it has terminated.
	 */
	interface Terminable {

		void onTerminated(Runnable callback);
	}

	/**
	 * Keeps Object's equals and hashCode, so each record call adds a distinct entry. The object is
	 * held weakly; owner and registration are held strongly.
	 */
	private static final class Entry<T, O> extends WeakReference<T> {

		private final O owner;

		private final ServiceRegistration registration;

		Entry(T object, O owner, ServiceRegistration registration) {
			super(object);
			this.owner = owner;
			this.registration = registration;
		}
	}
}
