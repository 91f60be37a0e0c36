/*
 * Defines the tracing calls a class makes: messages at five levels, each with an optional
 * Throwable and format arguments, entry and exit markers at a chosen level, and checks for whether
 * each level is enabled. Callers can test these checks before building costly messages.
 */
package com.velrerix.server.serviceability.tracing;

import com.velrerix.server.serviceability.output.Level;

public interface Tracer {

    void trace(Level level, String message, Object... args);

    void trace(Level level, String message, Throwable t, Object... args);

    void traceError(String message, Object... args);

    void traceError(String message, Throwable t, Object... args);

    void traceWarning(String message, Object... args);

    void traceWarning(String message, Throwable t, Object... args);

    void traceInfo(String message, Object... args);

    void traceInfo(String message, Throwable t, Object... args);

    void traceDebug(String message, Object... args);

    void traceDebug(String message, Throwable t, Object... args);

    void traceVerbose(String message, Object... args);

    void traceVerbose(String message, Throwable t, Object... args);
	/**
	 * The entry and exit methods take an explicit level, unlike the per-level methods above.
	 */
	void traceEntry(Level level, String message, Object... args);

	void traceExit(Level level, String message, Object... args);

	void traceExit(Level level, String message, Throwable t, Object... args);

	boolean isErrorEnabled();

	boolean isWarningEnabled();

	boolean isInfoEnabled();

	boolean isDebugEnabled();

	boolean isVerboseEnabled();
}
