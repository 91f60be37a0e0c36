/*
 * Parses the document behind a URL: the stream is decoded as UTF-8, tokenised by the generated
 * lexer and handed to the generated parser, whose document rule builds the root node.
 */
package com.velrerix.json.parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

/**
 * A {@link JSONParser} using the ANTLR grammar <code>JSONDocument.g</code>. A syntax error throws
 * {@link IllegalArgumentException}.
 */
public class AntlrJSONParser implements JSONParser {

    public Node parse(URL url) throws IOException, RecognitionException {
        InputStream in = url.openStream();
        try {
            JSONDocumentLexer lexer = new JSONDocumentLexer(new ANTLRInputStream(in, "UTF-8"));
            return new JSONDocumentParser(new CommonTokenStream(lexer)).document();
        } finally {
            // Runs whether parsing returns or throws, so the stream is closed after a syntax error
            // as well.
            in.close();
        }
    }
}
