/*
 * Exercises HeaderParser on one header with two names, an attribute, quoted and unquoted
 * directives and a second clause, and on two malformed headers that must throw
 * FatalParseException.
 */
package com.velrerix.server.osgi.manifest.parse;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HeaderParserTest {

    @Test
    public void clauseWithAttributesDirectivesAndQuotedValue() {
        // The space before q is trimmed, and the quoted values keep their commas instead of
        // starting new clauses.
        List<HeaderDeclaration> declarations = new HeaderParser().parseHeader(
            "p.a;p.b;version=\"[1.0,2.0)\";uses:=\"x,y\";resolution:=optional, q");
        assertEquals(2, declarations.size());
        HeaderDeclaration first = declarations.get(0);
        assertEquals(Arrays.asList("p.a", "p.b"), first.getNames());
        assertEquals("[1.0,2.0)", first.getAttributes().get("version"));
        assertEquals("x,y", first.getDirectives().get("uses"));
        assertEquals("optional", first.getDirectives().get("resolution"));
        assertEquals(Arrays.asList("q"), declarations.get(1).getNames());
    }

    @Test(expected = FatalParseException.class)
    public void unterminatedQuoteIsFatal() {
        new HeaderParser().parseHeader("p;version=\"1.0");
    }

    @Test(expected = FatalParseException.class)
    public void emptyClauseIsFatal() {
        // The empty clause between the two commas fails as a missing name.
        new HeaderParser().parseHeader("p,,q");
    }
}
