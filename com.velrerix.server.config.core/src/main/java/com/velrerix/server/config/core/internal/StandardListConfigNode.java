/*
 * Ordered list node whose path segments are read as decimal indices, so the segment '0' selects
 * the first element and the rest of the path goes to that element.
 */
package com.velrerix.server.config.core.internal;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ListConfigNode;

import java.util.ArrayList;
import java.util.List;

/**
 * List configuration node; its elements' paths are its own with the index, e.g. <code>profile:subsystems[0]</code>.
 */
public final class StandardListConfigNode extends AbstractConfigNode implements ListConfigNode<ConfigNode> {

    private final List<ConfigNode> nodes = new ArrayList<ConfigNode>();

    public StandardListConfigNode(ConfigNode parent) {
        super(parent);
    }

    public void addNode(ConfigNode node) {
        this.nodes.add(node);
    }

    public List<ConfigNode> getNodes() {
        return this.nodes;
    }

    public ConfigNode getNode(List<String> path) {
        if (path.isEmpty()) {
            return this;
        }
        // Any runtime failure, whether in parsing the index, in the lookup or deeper down, gives
        // null, e.g. segment 'x', or '5' in a two-element list.
        try {
            return this.nodes.get(Integer.parseInt(path.get(0))).getNode(path.subList(1, path.size()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean addNode(List<String> path, ConfigNode newNode) {
        if (path.isEmpty()) {
            return this.nodes.add(newNode);
        }
        // The first segment picks the element by index, which receives the rest of the path; an
        // empty path instead appends the node to this list.
        ConfigNode node = getNode(path.subList(0, 1));
        return node != null && node.addNode(path.subList(1, path.size()), newNode);
    }

    @Override
    protected String doGetPath(ConfigNode childNode) {
        // indexOf compares with equals and gives -1 for a node not in the list, which then shows
        // up as '[-1]'.
        return getPath() + "[" + this.nodes.indexOf(childNode) + "]";
    }

    @Override
    public String toString() {
        return this.nodes.toString();
    }
}
