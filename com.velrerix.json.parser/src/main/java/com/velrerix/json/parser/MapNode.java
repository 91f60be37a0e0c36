/*
 * Holds a JSON object's members in the map it is given, and looks up one key or walks a path of
 * keys through nested nodes.
 */
package com.velrerix.json.parser;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object. Keys keep document order.
 */
public class MapNode extends Node {

    private final Map<String, Node> nodes;

    MapNode(Map<String, Node> nodes) {
        this.nodes = nodes;
    }

    public Set<String> getKeys() {
        return this.nodes.keySet();
    }

    public Node getNode(String key) {
        return this.nodes.get(key);
    }

    public Node getNode(List<String> path) {
        if (path.isEmpty()) {
            return this;
        }
        Node child = this.nodes.get(path.get(0));
        // Recurses with the rest of the path. A missing key gives null, and so does a list or
        // scalar child unless the rest of the path is empty.
        return child == null ? null : child.getNode(path.subList(1, path.size()));
    }
}
