/*
 * Runs the dump generator with one extension over a temporary folder, then parses the single dump
 * file as JSON. It checks the top-level sections, the header's subsystem count, the exception
 * text, string escaping, and a list and map that were never ended. The checks pass only if the
 * writer's output is JSON that the parser accepts.
 */
package com.velrerix.server.ffdc.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerix.json.parser.AntlrJSONParser;
import com.velrerix.json.parser.ListNode;
import com.velrerix.json.parser.MapNode;
import com.velrerix.json.parser.ScalarNode;
import com.velrerix.server.serviceability.ffdc.DumpExtension;
import com.velrerix.server.serviceability.ffdc.DumpWriter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSONDumpWriterTests {

    /**
     * The rule gives each test a new empty folder, so listFiles sees only the dump made here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dumpFileIsJsonWithHeaderExceptionAndExtensionSections() throws Exception {
        DumpExtension extension = new DumpExtension() {
            public String getName() {
                return "com.velrerix.server.system";
            }

            // The list and the map in it are never ended, as SystemDumpExtension leaves some.
            public void dump(DumpWriter.SectionWriter writer) {
                writer.scalar("text", "a \"b\"\n").list("items").scalar(7).map().scalar("none", null);
            }
        };
        // A single extension is passed in, which is why the header is expected to report 1
        // contributing subsystem.
        new StandardDumpGenerator(Collections.<DumpExtension> singleton(extension), this.folder.getRoot().getPath())
            .createDumpFile(new IllegalStateException("boom"));

        File[] dumps = this.folder.getRoot().listFiles();
        assertEquals(1, dumps.length);
        // The name must be four digits, two groups of two digits split by dashes, an underscore,
        // three groups of two digits, then .dump.
        assertTrue(dumps[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.dump"));

        MapNode dump = (MapNode) new AntlrJSONParser().parse(dumps[0].toURI().toURL());
        String subsystem = "Subsystem 'com.velrerix.server.system'";
        // Set equality ignores order, so this checks that exactly these three keys are present,
        // not their order.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("File Header", "Exception", subsystem)), dump.getKeys());
        assertEquals("1", value(dump, "File Header", "No of contributing subsystems"));
        // The Cause value is the printed stack trace, whose first line is the exception's
        // toString.
        assertTrue(((String) value(dump, "Exception", "Cause")).startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("a \"b\"\n", value(dump, subsystem, "text"));
        ListNode items = (ListNode) dump.getNode(Arrays.asList(subsystem, "items"));
        assertEquals("7", ((ScalarNode) items.getNodes().get(0)).getValue());
        // A null value still keeps its key, so the map's key set is just "none".
        assertEquals(Collections.singleton("none"), ((MapNode) items.getNodes().get(1)).getKeys());
    }

    private static Object value(MapNode dump, String... path) {
        return ((ScalarNode) dump.getNode(Arrays.asList(path))).getValue();
    }
}
