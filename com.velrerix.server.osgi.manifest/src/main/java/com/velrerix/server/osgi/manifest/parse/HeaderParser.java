/*
 * Parses header text by recursive descent over one shared cursor: parseHeader sets text and pos,
 * then calls parseClause once per comma-separated clause, and each clause reads ';'-separated
 * tokens through readUntil and readValue, which all move pos forward. Because the cursor lives in
 * instance fields, one parser handles one header at a time, which is why parseHeader is
 * synchronized. Every error is built by fail, which reports the whole header and the cursor
 * position.
 */
package com.velrerix.server.osgi.manifest.parse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses OSGi header syntax: clauses separated by ',', each clause a list of names, directives
 * (<code>d:=v</code>) and attributes (<code>a=v</code>) separated by ';'. Values may be quoted.
 */
public final class HeaderParser {

    private String text;

    /**
     * Index of the next unread character of text; readers only ever move it forward.
     */
    private int pos;

    /**
     * Returns one declaration per clause; null or blank text gives an empty list.
     */
    public synchronized List<HeaderDeclaration> parseHeader(String header) {
        List<HeaderDeclaration> declarations = new ArrayList<HeaderDeclaration>();
        if (header == null || header.trim().length() == 0) {
            return declarations;
        }
        this.text = header;
        this.pos = 0;
        // A further clause is parsed only while a ',' follows the previous one.
        do {
            declarations.add(parseClause());
        } while (accept(','));
        // A clause can stop at a character it does not consume, as in a=b"c", where the unquoted
        // value ends at the quote and pos is left on it, so the header fails here as unexpected
        // '"'.
        if (this.pos < this.text.length()) {
            throw fail("unexpected '" + this.text.charAt(this.pos) + "'");
        }
        return declarations;
    }

    /**
     * Parses a <code>Web-FilterMappings</code> header: one declaration per filter, its directives
     * <code>url-patterns</code>, <code>dispatcher</code> and <code>targetFilterLifecycle</code>.
     */
    public List<HeaderDeclaration> parseWebFilterMappingsHeader(String header) {
        return parseHeader(header);
    }

    private HeaderDeclaration parseClause() {
        List<String> names = new ArrayList<String>();
        Map<String, String> directives = new LinkedHashMap<String, String>();
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        do {
            // Stopping at ':' lets ':=' be told from '='; a ':' not followed by '=' is left
            // unconsumed and rejected by parseHeader. For "p,,q" the token read at position 2 is
            // empty and fails as missing name.
            String token = readUntil(";,=:\"");
            if (token.length() == 0) {
                throw fail("missing name");
            }
            if (this.text.startsWith(":=", this.pos)) {
                this.pos += 2;
                directives.put(token, readValue());
            } else if (accept('=')) {
                attributes.put(token, readValue());
            } else if (directives.isEmpty() && attributes.isEmpty()) {
                names.add(token);
            } else {
                throw fail("name '" + token + "' after a parameter");
            }
        } while (accept(';'));
        if (names.isEmpty()) {
            throw fail("clause has no name");
        }
        return new HeaderDeclaration(names, directives, attributes);
    }

    private String readValue() {
        // Allows spaces between '=' or ':=' and an opening quote.
        skipWhitespace();
        // Unquoted values end at ';' or ',', so a list such as uses:="x,y" must be quoted to stay
        // whole.
        if (!accept('"')) {
            String value = readUntil(";,\"");
            if (value.length() == 0) {
                throw fail("missing value");
            }
            return value;
        }
        StringBuilder value = new StringBuilder();
        while (this.pos < this.text.length() && this.text.charAt(this.pos) != '"') {
            char c = this.text.charAt(this.pos++);
            // A backslash takes the next character literally, so \" adds a quote without ending
            // the value; a backslash at the very end is kept as itself.
            if (c == '\\' && this.pos < this.text.length()) {
                c = this.text.charAt(this.pos++);
            }
            value.append(c);
        }
        if (!accept('"')) {
            throw fail("unterminated quoted value");
        }
        skipWhitespace();
        // After the closing quote, only whitespace and then ';', ',' or the end of the text may
        // follow.
        if (this.pos < this.text.length() && ";,".indexOf(this.text.charAt(this.pos)) < 0) {
            throw fail("text after a quoted value");
        }
        return value.toString();
    }

    private void skipWhitespace() {
        while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
            this.pos++;
        }
    }

    /** Reads up to the next stop character and returns the text read, trimmed. */
    private String readUntil(String stops) {
        int start = this.pos;
        while (this.pos < this.text.length() && stops.indexOf(this.text.charAt(this.pos)) < 0) {
            this.pos++;
        }
        // Trimming lets a clause such as " q" yield the name q.
        return this.text.substring(start, this.pos).trim();
    }

    private boolean accept(char c) {
        if (this.pos < this.text.length() && this.text.charAt(this.pos) == c) {
            this.pos++;
            return true;
        }
        return false;
    }

    /**
     * The position is where reading stopped, after any characters already consumed.
     */
    private FatalParseException fail(String problem) {
        return new FatalParseException("Header '" + this.text + "' does not parse at position " + this.pos + ": " + problem);
    }
}
