/*
 * Builds the dump as a tree of JsonObject and ArrayList nodes while callers use the section, map
 * and list writers, then turns the whole tree into indented JSON text when write is called. Each
 * writer holds the node it fills, and map and list writers also hold the writer that made them, so
 * end() only moves back up the chain. The one shared state is root, which gets a key on every
 * startSection call. writeValue walks the tree and uses writeString for quoting, building all the
 * text in a StringBuilder before anything reaches the Writer.
 */
package com.velrerix.server.ffdc.core.internal;

import com.velrerix.server.serviceability.ffdc.DumpWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * {@link DumpWriter} that collects the sections in memory and writes them as one JSON object, each section an object
 * under its title. Lists are JSON arrays and maps JSON objects. Since the tree is complete whatever is written,
 * <code>end()</code> only returns the parent, and a list or map that is never ended is still written.
 * <p>
 * Scalars: numbers and booleans are JSON literals, <code>null</code> is null, collections and arrays are arrays, a
 * throwable is its stack trace, and anything else is its <code>toString()</code>.
 */
final class JSONDumpWriter implements DumpWriter {

    /**
     * Section titles are kept in call order, and put never checks for an existing key, so starting
     * the same title twice writes that key twice.
     */
    private final JsonObject root = new JsonObject();

    public SectionWriter startSection(String section) {
        // put returns the value it stores, so one expression both links the new object under root
        // and hands it to the section writer.
        return new StandardSectionWriter(this.root.put(section, new JsonObject()));
    }

    /**
     * The whole text is built before the single write call, so an IOException can only come from
     * the Writer. The Writer is neither flushed nor closed here, so the caller still owns it.
     */
    public void write(Writer writer) {
        StringBuilder out = new StringBuilder();
        // The root starts at an empty indent, and each nesting level adds two spaces.
        writeValue(this.root, out, "");
        out.append('\n');
        try {
            writer.write(out.toString());
        } catch (IOException e) {
            throw new FatalDumpException("Failed to write dump", e);
        }
    }

    /** A JSON object: its keys and values in the order they were written. */
    private static final class JsonObject {

        /**
         * keys and values are parallel lists, so entry i is keys.get(i) paired with values.get(i).
         * Lists rather than a map keep the insertion order and keep duplicate keys.
         */
        private final List<String> keys = new ArrayList<String>();

        private final List<Object> values = new ArrayList<Object>();

        <V> V put(String key, V value) {
            this.keys.add(key);
            this.values.add(value);
            return value;
        }
    }

    private static final class StandardSectionWriter implements SectionWriter {

        private final JsonObject object;

        StandardSectionWriter(JsonObject object) {
            this.object = object;
        }

        /**
         * The value is stored by reference and only converted in writeValue, so an object changed
         * after this call is written in its state at the time write runs.
         */
        public SectionWriter scalar(String key, Object value) {
            this.object.put(key, value);
            return this;
        }

        public ListWriter<SectionWriter> list(String key) {
            // The list writer's parent is this section writer, so calling end() on the list
            // returns to chaining calls on the section.
            return new StandardListWriter<SectionWriter>(this.object.put(key, new ArrayList<Object>()), this);
        }

        public MapWriter<SectionWriter> map(String key) {
            return new StandardMapWriter<SectionWriter>(this.object.put(key, new JsonObject()), this);
        }

        /**
         * Nothing needs closing, because every child node was linked into root when it was
         * created.
         */
        public void end() {
        }
    }

    private static final class StandardMapWriter<T> implements MapWriter<T> {

        private final JsonObject object;

        private final T parent;

        StandardMapWriter(JsonObject object, T parent) {
            this.object = object;
            this.parent = parent;
        }

        public MapWriter<T> scalar(String key, Object value) {
            this.object.put(key, value);
            return this;
        }

        public ListWriter<MapWriter<T>> list(String key) {
            return new StandardListWriter<MapWriter<T>>(this.object.put(key, new ArrayList<Object>()), this);
        }

        public MapWriter<MapWriter<T>> map(String key) {
            return new StandardMapWriter<MapWriter<T>>(this.object.put(key, new JsonObject()), this);
        }

        public T end() {
            return this.parent;
        }
    }

    private static final class StandardListWriter<T> implements ListWriter<T> {

        private final List<Object> list;

        private final T parent;

        StandardListWriter(List<Object> list, T parent) {
            this.list = list;
            this.parent = parent;
        }

        public ListWriter<T> scalar(Object value) {
            this.list.add(value);
            return this;
        }

        /**
         * The child is added before its writer is returned, so the array keeps call order even if
         * nothing is written to the child; an empty child renders as [].
         */
        public ListWriter<ListWriter<T>> list() {
            List<Object> child = new ArrayList<Object>();
            this.list.add(child);
            return new StandardListWriter<ListWriter<T>>(child, this);
        }

        public MapWriter<ListWriter<T>> map() {
            JsonObject child = new JsonObject();
            this.list.add(child);
            return new StandardMapWriter<ListWriter<T>>(child, this);
        }

        public T end() {
            return this.parent;
        }
    }

    /**
     * Checks run in a fixed order: JsonObject, then Collection or Object[], then null, Boolean or
     * finite number as literals, then Throwable, then toString. For example, an object holding "a"
     * -> 1 at indent "" renders as {, newline, two spaces, "a": 1, newline, }.
     */
    private static void writeValue(Object value, StringBuilder out, String indent) {
        if (value instanceof JsonObject) {
            JsonObject object = (JsonObject) value;
            String inner = indent + "  ";
            out.append('{');
            for (int i = 0; i < object.keys.size(); i++) {
                // Only the first entry is preceded by a bare newline; every later entry gets ",\n"
                // so no trailing comma is ever written.
                out.append(i == 0 ? "\n" : ",\n").append(inner);
                writeString(object.keys.get(i), out);
                out.append(": ");
                writeValue(object.values.get(i), out, inner);
            }
            // An object with no keys closes on the same line and prints {}.
            out.append(object.keys.isEmpty() ? "" : "\n" + indent).append('}');
        } else if (value instanceof Collection || value instanceof Object[]) {
            // Object arrays are wrapped with Arrays.asList so both kinds go through the same loop.
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            String inner = indent + "  ";
            out.append('[');
            int i = 0;
            for (Object item : items) {
                out.append(i++ == 0 ? "\n" : ",\n").append(inner);
                writeValue(item, out, inner);
            }
            out.append(items.isEmpty() ? "" : "\n" + indent).append(']');
        } else if (value == null || value instanceof Boolean || isFiniteNumber(value)) {
            out.append(value);
        } else if (value instanceof Throwable) {
            StringWriter stackTrace = new StringWriter();
            ((Throwable) value).printStackTrace(new PrintWriter(stackTrace));
            writeString(stackTrace.toString(), out);
        } else {
            writeString(value.toString(), out);
        }
    }

    /**
     * NaN and infinity have no JSON literal, so they fall to the toString branch and are quoted;
     * Double.NaN is written as "NaN". A BigInteger too large for a double also turns infinite here
     * and is quoted.
     */
    private static boolean isFiniteNumber(Object value) {
        if (!(value instanceof Number)) {
            return false;
        }
        double number = ((Number) value).doubleValue();
        return !Double.isNaN(number) && !Double.isInfinite(number);
    }

    private static void writeString(String string, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
