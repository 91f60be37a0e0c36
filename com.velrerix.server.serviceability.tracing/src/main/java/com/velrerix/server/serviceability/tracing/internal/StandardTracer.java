/*
 * Publishes trace entries for one class through the publisher the accessor chooses for the calling
 * thread. Each call looks up that publisher, asks its filters whether this class and level are
 * enabled, and only then formats the message. The entry's source carries the method and line from
 * CallContextHolder. Entry and exit traces skip the call context and tag the entry with ">" or "<"
 * in place of the level name.
 */
package com.velrerix.server.serviceability.tracing.internal;

import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.AbstractTracer;
import com.velrerix.server.serviceability.tracing.CallContextHolder;
import com.velrerix.server.serviceability.tracing.TraceEntry;

public final class StandardTracer extends AbstractTracer {

    private static final String EXIT_TRACE_INDICATOR = "<";

    private static final String ENTRY_TRACE_INDICATOR = ">";

    private final String className;

    private final EntryPublisherAccessor tracingComponentsAccessor;

    /**
     * Create a Tracer for the named class that publishes through the given accessor.
     *
     * If no accessor is specified, nothing is traced.
     *
     * @param className Name of the traced class
     * @param tracingComponentsAccessor
     */
    public StandardTracer(String className, EntryPublisherAccessor tracingComponentsAccessor) {
        this.className = className;
        this.tracingComponentsAccessor = tracingComponentsAccessor;
    }

    @Override
    public void trace(Level level, String message, Throwable t, Object... args) {
    	// The publisher is looked up on every call, so a change to the thread's application name
    	// takes effect on the next trace.
    	EntryPublisherAccessor.FilteringEntryPublisher entryPublisher = tracingComponentsAccessor == null ? null : tracingComponentsAccessor.getCurrentEntryPublisher();
        if (entryPublisher != null) {
        	if (isTraceEnabled(level, className, entryPublisher)) {
        		CallContextHolder.CallContext context = CallContextHolder.getContext();
        		String tempMessage = message;

        		// With no arguments the message is used as written, so a "%" in it is not read as
        		// a format directive. With arguments, "took %d ms" and 12 give "took 12 ms".
        		if (args.length != 0) {
        			tempMessage = String.format(message, args);
        		}

						// When no context was set, the source becomes the class name plus
						// ".unknown", with no line number suffix.
						TraceEntry entry = new TraceEntry(className, context.getCallingMethod(), context.getLineNumber(), tempMessage, t, level);

						entryPublisher.publish(entry);
        	}
        }
    }

    private boolean isTraceEnabled(Level level, String theClass) {
        if(tracingComponentsAccessor != null) {
            // The enabled checks use the same publisher lookup and filter as trace, so they match
            // what trace would publish at that moment.
            return tracingComponentsAccessor.getCurrentEntryPublisher().filter(theClass, level);
        }

        // Reached only with a null accessor, and passing null makes the static overload return
        // true.
        return isTraceEnabled(level, theClass, tracingComponentsAccessor == null ? null : tracingComponentsAccessor.getCurrentEntryPublisher());
    }

    private static boolean isTraceEnabled(Level level, String theClass, EntryPublisherAccessor.FilteringEntryPublisher filteringEntryPublisher) {
        if(filteringEntryPublisher != null) {
            return filteringEntryPublisher.filter(theClass, level);
        }

        // A missing publisher reports every level enabled. The trace methods, though, publish
        // nothing when the publisher is null.
        return true;
    }

    public boolean isDebugEnabled() {
        return isTraceEnabled(Level.DEBUG, className);
    }

    public boolean isVerboseEnabled() {
        return isTraceEnabled(Level.VERBOSE, className);
    }

    public boolean isErrorEnabled() {
        return isTraceEnabled(Level.ERROR, className);
    }

    public boolean isInfoEnabled() {
        return isTraceEnabled(Level.INFO, className);
    }

    public boolean isWarningEnabled() {
        return isTraceEnabled(Level.WARN, className);
    }

	@Override
	public void traceEntry(Level level, String message, Object... args) {

		traceEntryExit(level, message, ENTRY_TRACE_INDICATOR, null, args);
	}

	@Override
	public void traceExit(Level level, String message, Object... args) {
		traceEntryExit(level, message, EXIT_TRACE_INDICATOR, null, args);
	}

	@Override
	public void traceExit(Level level, String message, Throwable t, Object... args) {

		traceEntryExit(level, message, EXIT_TRACE_INDICATOR, t, args);
	}

	private void traceEntryExit(Level level, String message, String indicator, Throwable t, Object... args) {

		EntryPublisherAccessor.FilteringEntryPublisher entryPublisher = tracingComponentsAccessor == null ? null : tracingComponentsAccessor.getCurrentEntryPublisher();
        if (entryPublisher != null) {
        	if (isTraceEnabled(level, className, entryPublisher)) {
        		String tempMessage = message;

        		if (args.length != 0) {
        			tempMessage = String.format(message, args);
        		}

        		// The source here is just the class name, with no method or line, and the
        		// indicator replaces the level name in the formatted text.
        		TraceEntry entry = new TraceEntry(className, tempMessage, t, level, indicator);

        		entryPublisher.publish(entry);
        	}
        }
    }
}
