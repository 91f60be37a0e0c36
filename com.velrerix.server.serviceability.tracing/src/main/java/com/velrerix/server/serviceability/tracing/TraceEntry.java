/*
 * Holds one trace record whose whole text is built once in the constructor. The text is timestamp,
 * thread id, source, level identifier and message, joined by single spaces, and is followed by a
 * stack trace when a Throwable is given.
 */
package com.velrerix.server.serviceability.tracing;

import com.velrerix.server.serviceability.output.AbstractEntry;
import com.velrerix.server.serviceability.output.Level;

import java.io.StringWriter;

public class TraceEntry extends AbstractEntry {

    private static final String FORMAT_STRING = "%s %s %s %s %s";

    private final String message;

    public TraceEntry(String name, String methodName, int lineNumber, String message, Throwable t, Level level) {
        // The level's own name becomes the identifier; entry and exit traces pass ">" or "<"
        // through the other constructors instead.
        this(name, methodName, lineNumber, message, t, level, level.toString());
    }

    public TraceEntry(String name, String methodName, int lineNumber, String message, Throwable t, Level level, String identifier) {
        super(level, t, buildSource(name, methodName, lineNumber), identifier);
    	// The text is formatted eagerly, so getText never reformats and the timestamp and thread
    	// id come from the inherited formatters at construction time.
    	String tempMessage = String.format(FORMAT_STRING, super.getFormattedTimestamp(), super.getFormattedThreadId(),
                super.getFormattedSource(), super.getFormattedLevelIdentifier(), message);
        // A Throwable adds a line break and then its stack trace, as rendered by the inherited
        // helper, after the formatted line.
        if (t != null) {
        	StringWriter sw = new StringWriter();
        	sw.append(tempMessage);
        	sw.append(LINE_SEPARATOR);
            sw.append(getThrowableStackTraceAsString(t));
            tempMessage = sw.toString();
        }
        this.message = tempMessage;
    }

    public TraceEntry(String className, String message, Level level, String identifier) {
		// With no method name and a line of -1, the source is the bare class name.
		this(className, null, -1, message, null, level, identifier);
	}


    public TraceEntry(String className, String message, Throwable t,
                      Level level, String identifier) {
		this(className, null, -1, message, t, level, identifier);
	}

	private static String buildSource(String name, String methodName, int lineNumber) {
        StringBuilder builder = new StringBuilder(name);
        if (methodName != null) {
            builder.append(".").append(methodName);
        }
        if (lineNumber > -1) {
            builder.append("(").append(lineNumber).append(")");
        }
        return builder.toString();
    }

    @Override
    public String getText() {
        return message;
    }
}
