/*
 * Map node with keys in insertion order, resolving each path segment as a key. Adding with a
 * one-segment path sets or replaces that key here, while longer paths descend through existing
 * children. A child's path is found by searching for the child and appending its key with the
 * separator chosen by depth.
 */
package com.velrerix.server.config.core.internal;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ConfigPoint;
import com.velrerix.server.config.core.MapConfigNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map configuration node; its maplets' paths are its own with the key, after ':' below a config point and '.'
 * deeper, e.g. <code>deployer:timeouts.start</code>.
 */
public final class StandardMapConfigNode extends AbstractConfigNode implements MapConfigNode {

    /**
     * LinkedHashMap keeps the keys in insertion order, which getKeys and toString follow.
     */
    private final Map<String, ConfigNode> nodes = new LinkedHashMap<String, ConfigNode>();

    public StandardMapConfigNode(ConfigNode parent) {
        super(parent);
    }

    public void setNode(String key, ConfigNode node) {
        this.nodes.put(key, node);
    }

    public Set<String> getKeys() {
        return this.nodes.keySet();
    }

    public ConfigNode getNode(String key) {
        return this.nodes.get(key);
    }

    public ConfigNode getNode(List<String> path) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigNode node = getNode(path.get(0));
        return node == null ? null : node.getNode(path.subList(1, path.size()));
    }

    public boolean addNode(List<String> path, ConfigNode newNode) {
        // A single segment sets or replaces the key here; a longer path descends by its first key
        // and gives false if that key is absent, and an empty path adds nothing.
        if (path.size() == 1) {
            setNode(path.get(0), newNode);
            return true;
        }
        ConfigNode node = path.isEmpty() ? null : getNode(path.get(0));
        return node != null && node.addNode(path.subList(1, path.size()), newNode);
    }

    @Override
    protected String doGetPath(ConfigNode childNode) {
        // Finds the child's key by an identity scan, linear in the number of keys; a child that is
        // not found gets this node's own path.
        for (Map.Entry<String, ConfigNode> entry : this.nodes.entrySet()) {
            if (entry.getValue() == childNode) {
                // Directly below a config point the separator is ':', deeper it is '.', giving
                // e.g. 'deployer:timeouts.start'.
                return getPath() + (this.parent instanceof ConfigPoint ? ":" : ".") + entry.getKey();
            }
        }
        return getPath();
    }

    @Override
    public String toString() {
        return this.nodes.toString();
    }
}
