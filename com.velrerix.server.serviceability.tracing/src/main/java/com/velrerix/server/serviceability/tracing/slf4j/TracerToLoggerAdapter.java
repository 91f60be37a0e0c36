/*
 * Adapts a tracer to SLF4J's logger interface. Every logging call funnels into log, which passes
 * the level, text and throwable to Tracer.trace, while the is...Enabled checks ask the tracer
 * directly. Marker variants come from MarkerIgnoringBase, which drops the marker and calls these
 * methods.
 */
package com.velrerix.server.serviceability.tracing.slf4j;

import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.Tracer;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * An SLF4J logger over a tracer: trace, debug, info, warn and error go to the tracer's verbose,
 * debug, info, warning and error levels. "{}" messages are formatted here and handed to the
 * tracer with no arguments, so the tracer uses them verbatim.
 */
final class TracerToLoggerAdapter extends MarkerIgnoringBase {

    private final Tracer tracer;

    TracerToLoggerAdapter(String name, Tracer tracer) {
        // name is the protected field the SLF4J base class returns from getName().
        this.name = name;
        this.tracer = tracer;
    }

    private void log(Level level, String message, Throwable t) {
        // A null throwable marks a plain message; every overload without a Throwable parameter
        // passes null.
        tracer.trace(level, message, t);
    }

    public boolean isTraceEnabled() {
        // Verbose is the tracer's most detailed level, matched here to SLF4J's trace.
        return tracer.isVerboseEnabled();
    }

    public void trace(String msg) {
        log(Level.VERBOSE, msg, null);
    }

    public void trace(String format, Object arg) {
        // One argument fills the first {} placeholder, e.g. trace("took {} ms", 5) sends "took 5
        // ms" at VERBOSE.
        log(Level.VERBOSE, MessageFormatter.format(format, arg), null);
    }

    public void trace(String format, Object arg1, Object arg2) {
        log(Level.VERBOSE, MessageFormatter.format(format, arg1, arg2), null);
    }

    public void trace(String format, Object[] argArray) {
        // arrayFormat fills the placeholders from the array in order.
        log(Level.VERBOSE, MessageFormatter.arrayFormat(format, argArray), null);
    }

    public void trace(String msg, Throwable t) {
        // The message goes through unformatted, with the throwable handed on beside it.
        log(Level.VERBOSE, msg, t);
    }

    public boolean isDebugEnabled() {
        return tracer.isDebugEnabled();
    }

    public void debug(String msg) {
        log(Level.DEBUG, msg, null);
    }

    public void debug(String format, Object arg) {
        log(Level.DEBUG, MessageFormatter.format(format, arg), null);
    }

    public void debug(String format, Object arg1, Object arg2) {
        // Two arguments fill the first two placeholders, e.g. debug("{} of {}", 3, 8) gives "3 of
        // 8".
        log(Level.DEBUG, MessageFormatter.format(format, arg1, arg2), null);
    }

    public void debug(String format, Object[] argArray) {
        log(Level.DEBUG, MessageFormatter.arrayFormat(format, argArray), null);
    }

    public void debug(String msg, Throwable t) {
        log(Level.DEBUG, msg, t);
    }

    public boolean isInfoEnabled() {
        return tracer.isInfoEnabled();
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public void info(String format, Object arg) {
        log(Level.INFO, MessageFormatter.format(format, arg), null);
    }

    public void info(String format, Object arg1, Object arg2) {
        log(Level.INFO, MessageFormatter.format(format, arg1, arg2), null);
    }

    public void info(String format, Object[] argArray) {
        log(Level.INFO, MessageFormatter.arrayFormat(format, argArray), null);
    }

    public void info(String msg, Throwable t) {
        log(Level.INFO, msg, t);
    }

    public boolean isWarnEnabled() {
        return tracer.isWarningEnabled();
    }

    public void warn(String msg) {
        log(Level.WARN, msg, null);
    }

    public void warn(String format, Object arg) {
        // warn("slf {} 100%", 42) yields "slf 42 100%", and TracingBootstrapTest expects that text
        // unchanged in the trace file.
        log(Level.WARN, MessageFormatter.format(format, arg), null);
    }

    public void warn(String format, Object arg1, Object arg2) {
        log(Level.WARN, MessageFormatter.format(format, arg1, arg2), null);
    }

    public void warn(String format, Object[] argArray) {
        log(Level.WARN, MessageFormatter.arrayFormat(format, argArray), null);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARN, msg, t);
    }

    public boolean isErrorEnabled() {
        return tracer.isErrorEnabled();
    }

    public void error(String msg) {
        log(Level.ERROR, msg, null);
    }

    public void error(String format, Object arg) {
        log(Level.ERROR, MessageFormatter.format(format, arg), null);
    }

    public void error(String format, Object arg1, Object arg2) {
        log(Level.ERROR, MessageFormatter.format(format, arg1, arg2), null);
    }

    public void error(String format, Object[] argArray) {
        // A null or short array leaves the unfilled {} as they are.
        log(Level.ERROR, MessageFormatter.arrayFormat(format, argArray), null);
    }

    public void error(String msg, Throwable t) {
        log(Level.ERROR, msg, t);
    }
}
