package com.velrerix.server.config.core;

/**
 * A named top-level entry of a configuration tree, validated against its own schema.
 */
public interface ConfigPoint extends ConfigNode {

    /**
     * Returns the node directly below this point, from which its entries hang.
     */
    ConfigNode getRootNode();
}
