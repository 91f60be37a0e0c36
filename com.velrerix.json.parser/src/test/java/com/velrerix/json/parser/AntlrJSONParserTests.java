/*
 * Checks the parser on a small document with nested objects, an array, a number, booleans and
 * string escapes, and checks that a trailing comma is rejected.
 */
package com.velrerix.json.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

public class AntlrJSONParserTests {

    /**
     * Writes the text to a temporary UTF-8 file because the parser only reads from a URL.
     */
    private static Node parse(String json) throws Exception {
        File file = File.createTempFile("parser", ".json");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.getBytes("UTF-8"));
        out.close();
        URL url = file.toURI().toURL();
        return new AntlrJSONParser().parse(url);
    }

    @Test
    public void parsesDocument() throws Exception {
        MapNode root = (MapNode) parse("{\"b\": {\"port\": -12.5e3, \"on\": true}, \"a\": [\"x\\\"\\u0041\\n\", false]}");
        // Keys must come back in document order, b before a, not sorted.
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(root.getKeys().toArray()));
        ScalarNode port = (ScalarNode) root.getNode(Arrays.asList("b", "port"));
        assertEquals(ScalarNodeType.Number, port.getType());
        // The number stays as its source text rather than becoming a converted value.
        assertEquals("-12.5e3", port.getValue());
        assertEquals(Boolean.TRUE, ((ScalarNode) root.getNode(Arrays.asList("b", "on"))).getValue());
        ListNode list = (ListNode) root.getNode("a");
        ScalarNode string = (ScalarNode) list.getNodes().get(0);
        assertEquals(ScalarNodeType.String, string.getType());
        // The escaped quote, the Unicode escape and the newline escape must all come back decoded.
        assertEquals("x\"A\n", string.getValue());
        assertEquals(Boolean.FALSE, ((ScalarNode) list.getNodes().get(1)).getValue());
        assertNull(root.getNode(Arrays.asList("b", "missing")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void syntaxErrorThrows() throws Exception {
        // A comma after the last member is a syntax error.
        parse("{\"a\": 1,}");
    }
}
