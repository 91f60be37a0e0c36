/*
 * Turns text written to a PrintStream into trace entries at a fixed source name and level. Each
 * thread gathers characters in its own buffer, and a '\n' or '\r' (or a println) publishes that
 * buffer through the accessor's current entry publisher and then clears it. Text with no
 * terminator after it stays buffered for that thread until a later line ends. Every print, format,
 * append and write path funnels into the same buffer and publish step.
 */
package com.velrerix.server.serviceability.tracing.internal;

import com.velrerix.server.serviceability.output.Entry;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.TraceEntry;

import java.io.PrintStream;
import java.util.Locale;

/**
 * <p>
 * PrintStream that buffers output per thread and publishes it as a trace entry whenever a line ends.
 * </p>
 *
 */
class TracingPrintStreamWrapper extends PrintStream {

    /**
     * One builder per thread, so lines written at the same time by different threads never mix;
     * removing it after a publish lets initialValue supply a fresh one.
     */
    private final ThreadLocal<StringBuilder> entryBuilders = new ThreadLocal<StringBuilder>() {
        @Override
        public StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    private final EntryPublisherAccessor accessor;

    private final String sourceName;

    private final Level outputLevel;

    /**
     * The given stream goes to the superclass, but the overridden methods publish through the
     * accessor instead of writing to it.
     */
    TracingPrintStreamWrapper(PrintStream printStream, EntryPublisherAccessor accessor, String sourceName, Level outputLevel) {
        super(printStream);
        this.accessor = accessor;
        this.sourceName = sourceName;
        this.outputLevel = outputLevel;
    }

    /**
     * A terminator is never stored; it only ends the entry, so "\r\n" sent one char at a time
     * gives two entries, the second empty.
     */
    public PrintStream append(char c) {
        if (c == '\n' || c == '\r')
            createEntryAndPublish(entryBuilders.get());
        else
            entryBuilders.get().append(c);
        return this;
    }

    /**
     * Internal use method for appending a character that reports whether this call caused an entry to be published.
     *
     * @return True if this call published an entry, false otherwise.
     */
    private boolean internalAppend(char c) {
        if (c == '\n' || c == '\r') {
            createEntryAndPublish(entryBuilders.get());
            return true;
        } else {
            entryBuilders.get().append(c);
            return false;
        }
    }

    /**
     * Example "a\r\nb": '\r' publishes "a", the '\n' after it is skipped, and 'b' starts the next
     * entry. "\n\n" is also folded into one entry, and a terminator as the last char cannot be
     * paired with one in the next call.
     */
    public PrintStream append(CharSequence csq, int start, int end) {
        for (int i = start; i < end; i++) {
            boolean publishedEntry = internalAppend(csq.charAt(i));
            if (publishedEntry && (i < end - 1)) {
                char c = csq.charAt(i + 1);
                // consume two consecutive line terminators (e.g. '\r\n') as one
                if (c == '\n' || c == '\r')
                    i++;
            }
        }
        return this;
    }

    /**
     * A null sequence is written as the text "null", as PrintStream does.
     */
    public PrintStream append(CharSequence csq) {
        if (csq == null)
            csq = "null";
        return append(csq, 0, csq.length());
    }

    /**
     * Flushes the publisher, then reports no error whatever the outcome.
     */
    public boolean checkError() {
        flush();
        return false;
    }

    public void close() {
        // intentional no-op
    }

    /**
     * The publisher is looked up on each call, so one that the accessor has since replaced is the
     * one flushed.
     */
    public void flush() {
        accessor.getCurrentEntryPublisher().flush();
    }

    /**
     * Formatting finishes before printing, so a "%n" in the format ends an entry.
     */
    public PrintStream format(Locale l, String format, Object... args) {
        print(String.format(l, format, args));
        return this;
    }

    public PrintStream format(String format, Object... args) {
        print(String.format(format, args));
        return this;
    }

    /**
     * The primitive overloads append straight to the builder; their text holds no terminators, so
     * no check is needed.
     */
    public void print(boolean b) {
        entryBuilders.get().append(b);
    }

    public void print(char c) {
        append(c);
    }

    public void print(char[] s) {
        append(new String(s));
    }

    public void print(double d) {
        entryBuilders.get().append(d);
    }

    public void print(float f) {
        entryBuilders.get().append(f);
    }

    public void print(int i) {
        entryBuilders.get().append(i);
    }

    public void print(long l) {
        entryBuilders.get().append(l);
    }

    /**
     * A null object appends "null"; anything else goes through the char path so line breaks in
     * toString() split entries.
     */
    public void print(Object obj) {
        if (obj == null)
            entryBuilders.get().append(obj);
        else
            print(obj.toString().toCharArray());
    }

    public void print(String s) {
        append(s);
    }

    public PrintStream printf(Locale l, String format, Object... args) {
        return format(l, format, args);
    }

    public PrintStream printf(String format, Object... args) {
        return format(format, args);
    }

    public void println() {
        createEntryAndPublish(entryBuilders.get());
    }

    public void println(boolean x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    public void println(char x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    public void println(char[] x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    public void println(double x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    public void println(float x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    public void println(int x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    public void println(long x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    public void println(Object x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    /**
     * Text already ending in a terminator yields an extra empty entry, as print publishes it and
     * this call publishes the empty builder.
     */
    public void println(String x) {
        print(x);
        createEntryAndPublish(entryBuilders.get());
    }

    protected void setError() {
        // intentional no-op
    }

    /**
     * The bytes are decoded with the platform default charset before printing.
     */
    public void write(byte[] buf, int off, int len) {
        byte[] outputBytes = new byte[len];
        System.arraycopy(buf, off, outputBytes, 0, len);
        print(new String(outputBytes));
    }

    /**
     * A single byte is decoded on its own, so only single-byte characters come out as written.
     */
    public void write(int b) {
        if (b == '\n' || b == '\r')
            createEntryAndPublish(entryBuilders.get());
        else
            entryBuilders.get().append(new String(new byte[] { (byte) b }));
    }

    /**
     * The level's string form is passed alongside the level itself, so both come from outputLevel.
     */
    private void createEntryAndPublish(StringBuilder stringBuilder) {
        Entry entry = new TraceEntry(sourceName, stringBuilder.toString(), outputLevel, outputLevel.toString());
        accessor.getCurrentEntryPublisher().publish(entry);
        entryBuilders.remove();
    }
}
