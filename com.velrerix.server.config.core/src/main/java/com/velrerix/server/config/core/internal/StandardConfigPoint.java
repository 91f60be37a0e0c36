/*
 * Config point that owns a root node and forwards path lookups and additions to it. It has no
 * parent and reports its name as its own path; it also gives that name as the path of its root, so
 * a map directly below it extends the name with ':'.
 */
package com.velrerix.server.config.core.internal;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ConfigPoint;

import java.util.List;

/**
 * A config point: a name and the root node below it, whose path is the name.
 */
final class StandardConfigPoint extends AbstractConfigNode implements ConfigPoint {

    private final String name;

    /**
     * Set after construction because the root needs this point as its parent; getNode and addNode
     * dereference it, so it must be set before they are called.
     */
    private ConfigNode rootNode;

    StandardConfigPoint(String name) {
        super(null);
        this.name = name;
    }

    void setRootNode(ConfigNode rootNode) {
        this.rootNode = rootNode;
    }

    public ConfigNode getRootNode() {
        return this.rootNode;
    }

    @Override
    public String getPath() {
        return this.name;
    }

    public ConfigNode getNode(List<String> path) {
        return this.rootNode.getNode(path);
    }

    public boolean addNode(List<String> path, ConfigNode newNode) {
        return this.rootNode.addNode(path, newNode);
    }

    @Override
    protected String doGetPath(ConfigNode childNode) {
        return this.name;
    }

    @Override
    public String toString() {
        return String.valueOf(this.rootNode);
    }
}
