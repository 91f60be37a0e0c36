/*
 * Turns a schema file at a URL into an ANTLR tree. It opens the URL's stream, feeds it through the
 * generated lexer and a token stream into the generated parser, and then runs the
 * configPointSchema start rule. A null URL, an I/O failure and a recognition error are each
 * rethrown as FatalConfigurationException, so callers handle only one exception type.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.config.core.FatalConfigurationException;

import java.io.IOException;
import java.net.URL;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;

/**
 * Parses configuration point schema definitions
 * 
 *
 */
public final class AntlrConfigPointSchemaParser implements ConfigPointSchemaParser {
    
    /**
     * Default constructor
     */
    public AntlrConfigPointSchemaParser () {
	super ();
    }

    @SuppressWarnings("unchecked")
    /* (non-Javadoc)
     * @see com.velrerix.server.config.core.internal.validate.ConfigPointSchemaParser#parseConfigPointSchema(java.net.URL)
     */
    public Tree parseConfigPointSchema (final URL configSchemaURL) {
	// The URL is checked and its stream opened before any parsing begins.
	final EngineConfigPointSchemaParser p = createParser (configSchemaURL);
	try {
	    final EngineConfigPointSchemaParser.configPointSchema_return r = p.configPointSchema ();
	    // getTree returns Object, so the result is cast to the tree that the parser built.
	    return (Tree) r.getTree ();
	} catch (final RecognitionException re) {
	    // Grammar errors in the schema are fatal rather than skipped.
	    throw new FatalConfigurationException ("Engine configuration point schema file does not parse", re);
	}
    }
    
    private EngineConfigPointSchemaParser createParser (final URL configFileURL) {
	// Checked first so that a null URL gives a configuration error instead of a
	// NullPointerException from openStream.
	if (configFileURL == null) {
	    throw new FatalConfigurationException ("Null configuration file URL encountered.", null);
	}
	
	ANTLRInputStream input = null;
	try {
	    // ANTLRInputStream reads the whole stream into memory here, so a read failure is caught at
	    // this point rather than during parsing.
	    input = new ANTLRInputStream(configFileURL.openStream ());
	} catch (final IOException ioe) {
	    throw new FatalConfigurationException ("Engine configuration point schema inaccessible", ioe);
	}
	
	final EngineConfigPointSchemaLexer lexer = new EngineConfigPointSchemaLexer (input);
	final CommonTokenStream tokens = new CommonTokenStream (lexer);
	// The token stream draws tokens from the lexer as the parser asks for them.
	return new EngineConfigPointSchemaParser (tokens);
    }
}
