package com.velrerix.json.parser;

import java.util.List;

/**
 * A node of a parsed JSON document.
 */
public abstract class Node {

    /**
     * @return the node at <code>path</code> below this one, this node for an empty path, or
     *         <code>null</code> when absent.
     */
    public Node getNode(List<String> path) {
        // Leaves have no children, so only the empty path resolves.
        return path.isEmpty() ? this : null;
    }
}
