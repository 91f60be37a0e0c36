package com.velrerix.server.serviceability.ffdc;

import java.io.Writer;

public interface DumpWriter {
    public SectionWriter startSection(String section);

    public void write(Writer writer);

    /**
     * T is what end() returns, so nesting chains back to the parent: section.list("k").map() needs
     * two end() calls to reach the SectionWriter again.
     */
    public interface ListWriter<T> {
        /** add a value */
        public ListWriter<T> scalar(Object value);

        public ListWriter<ListWriter<T>> list();

        public MapWriter<ListWriter<T>> map();

        /** finish the current list */
        public T end();
    }

    public interface MapWriter<T> {
        /** add a key and value */
        public MapWriter<T> scalar(String key, Object value);

        public ListWriter<MapWriter<T>> list(String key);

        public MapWriter<MapWriter<T>> map(String key);

        /** finish the current dictionary */
        public T end();
    }

    public interface SectionWriter {
        /** add a key and value to the current dictionary */
        public SectionWriter scalar(String key, Object value);

        public ListWriter<SectionWriter> list(String key);

        public MapWriter<SectionWriter> map(String key);

        /** finish the current section */
        public void end();
    }
}
