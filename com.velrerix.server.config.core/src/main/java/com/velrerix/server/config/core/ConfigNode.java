package com.velrerix.server.config.core;

import java.util.List;

/**
 * A node of a configuration tree: a map, a list or a scalar.
 */
public interface ConfigNode {

    /**
     * Returns the node's path in its tree, e.g. <code>profile:subsystems[0]</code>.
     */
    String getPath();

    /**
     * Returns the node at the given path below this node (this node for an empty path), or null if there is none.
     */
    ConfigNode getNode(List<String> path);

    /**
     * Adds a node at the given path below this node; returns false if this node takes no node there.
     */
    boolean addNode(List<String> path, ConfigNode newNode);
}
