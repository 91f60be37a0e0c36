/*
 * Base of output entries: it captures the time and thread when constructed and offers formatting
 * helpers that subclasses combine in getText.
 */
package com.velrerix.server.serviceability.output;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the time and thread at construction, with the level, source and identifier.
 */
public abstract class AbstractEntry implements Entry {

    protected static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Taken when the entry is built, so the log shows the moment and thread of the logging call,
     * not those of a later publish.
     */
    private final long timestamp = System.currentTimeMillis();

    private final String threadName = Thread.currentThread().getName();

    private final Level level;

    private final String source;

    private final String identifier;

    protected AbstractEntry(Level level, Throwable throwable, String source, String identifier) {
        this.level = level;
        this.source = source;
        this.identifier = identifier;
    }

    public abstract String getText();

    public Level getLevel() {
        return level;
    }

    public String getSource() {
        return source;
    }

    /**
     * Example: "2024-01-31 13:45:07.123".
     */
    protected String getFormattedTimestamp() {
        // A new SimpleDateFormat per call keeps formatters unshared between threads; it uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timestamp));
    }

    protected String getFormattedThreadId() {
        return "[" + threadName + "]";
    }

    protected String getFormattedSource() {
        return source;
    }

    protected String getFormattedLevelIdentifier() {
        return identifier;
    }

    protected static String getThrowableStackTraceAsString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        // The trace ends with a line separator, so any text appended after it starts on a new
        // line.
        throwable.printStackTrace(new PrintWriter(stringWriter, true));
        return stringWriter.toString();
    }
}
