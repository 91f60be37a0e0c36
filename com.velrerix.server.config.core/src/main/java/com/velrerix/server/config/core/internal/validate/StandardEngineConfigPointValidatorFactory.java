package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.config.core.FatalConfigurationException;

import java.net.URL;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.antlr.runtime.tree.Tree;
import org.antlr.runtime.tree.TreeNodeStream;

/**
 * Builds config point validator motivated by config schema file
 * 
 *
 */
public class StandardEngineConfigPointValidatorFactory implements
	EngineConfigPointValidatorFactory {

    public ConfigValidator createConfigPointValidator (final URL configPointSchemaURL) {
	
	// parse the config point schema file into AST representation
	final ConfigPointSchemaParser p = new AntlrConfigPointSchemaParser ();
	final Tree t = p.parseConfigPointSchema (configPointSchemaURL);
	
	// then walk the AST to build a config point validator
	final TreeNodeStream nodes = new CommonTreeNodeStream (t);
	// The walker builds the validator as it walks, so configPointSchema() must run before
	// getConfigPointValidator() is read.
	final EngineConfigPointSchemaWalker w = new EngineConfigPointSchemaWalker (nodes);	
	try {
	    w.configPointSchema ();
	} catch (final RecognitionException re) {
	    // An AST the tree grammar rejects is reported as a fatal configuration error, with the
	    // cause kept.
	    throw new FatalConfigurationException ("Engine configuration abstract syntax tree does not parse", re);
	}
	return w.getConfigPointValidator ();
    }
}
