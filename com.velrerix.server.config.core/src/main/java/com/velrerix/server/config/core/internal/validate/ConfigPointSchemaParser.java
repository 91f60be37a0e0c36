package com.velrerix.server.config.core.internal.validate;

import java.net.URL;

import org.antlr.runtime.tree.Tree;

/**
 * Parses configuration point schema file to AST representation
 * 
 *
 */
public interface ConfigPointSchemaParser {
    

    /**
     * Parses the configuration point schema at the given URL
     * and returns its AST representation.
     * 
     * @param configSchemaURL configuration schema
     * @return AST representation
     */
    Tree parseConfigPointSchema (URL configSchemaURL);
}
