/*
 * Gives every Tracer the per-level convenience methods, each routing to one of the two trace
 * methods with a fixed Level, so a subclass only has to supply the four-argument trace and the
 * entry, exit and enabled checks. The convenience methods are final, so the level mapping cannot
 * be changed by a subclass.
 */
package com.velrerix.server.serviceability.tracing;

import com.velrerix.server.serviceability.output.Level;

public abstract class AbstractTracer implements Tracer {

    public final void traceVerbose(String message, Object... args) {
        trace(Level.VERBOSE, message, args);
    }

    public final void traceDebug(String message, Object... args) {
        trace(Level.DEBUG, message, args);
    }

    public final void traceInfo(String message, Object... args) {
        trace(Level.INFO, message, args);
    }

    public final void traceWarning(String message, Object... args) {
        trace(Level.WARN, message, args);
    }
    public final void traceError(String message, Object... args) {
        trace(Level.ERROR, message, args);
    }

    /**
     * Java's overload rules pick these Throwable overloads when a Throwable is the first argument
     * after the message, so traceDebug("failed", e) binds here rather than treating e as a format
     * argument.
     */
    public final void traceDebug(String message, Throwable t, Object... args) {
        trace(Level.DEBUG, message, t, args);
    }

    public final void traceVerbose(String message, Throwable t, Object... args) {
        trace(Level.VERBOSE, message, t, args);
    }

    public final void traceError(String message, Throwable t, Object... args) {
        trace(Level.ERROR, message, t, args);
    }

    public final void traceInfo(String message, Throwable t, Object... args) {
        trace(Level.INFO, message, t, args);
    }

    public final void traceWarning(String message, Throwable t, Object... args) {
        trace(Level.WARN, message, t, args);
    }

    /**
     * Passing a null Throwable makes the entry carry the message alone, with no stack trace.
     */
    public final void trace(Level level, String messageTemplate, Object... args) {
        trace(level, messageTemplate, null, args);
    }
}
