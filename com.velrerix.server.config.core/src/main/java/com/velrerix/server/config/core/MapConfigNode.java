package com.velrerix.server.config.core;

import java.util.Set;

/**
 * A map of configuration nodes by key.
 */
public interface MapConfigNode extends ConfigNode {

    /**
     * Returns the keys under which this map holds nodes.
     */
    Set<String> getKeys();

    /**
     * Returns the node under the key, or null if there is none.
     */
    ConfigNode getNode(String key);
}
