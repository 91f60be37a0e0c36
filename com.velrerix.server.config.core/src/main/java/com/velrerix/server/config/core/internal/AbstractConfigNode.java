package com.velrerix.server.config.core.internal;

import com.velrerix.server.config.core.ConfigNode;

/**
 * A node that knows its parent; its path is the one its parent gives it.
 */
public abstract class AbstractConfigNode implements ConfigNode {

    protected final ConfigNode parent;

    protected AbstractConfigNode(ConfigNode parent) {
        this.parent = parent;
    }

    public String getPath() {
        // A parentless node has the empty path; otherwise the parent builds it, so every parent
        // must be an AbstractConfigNode or the cast throws ClassCastException.
        return this.parent == null ? "" : ((AbstractConfigNode) this.parent).doGetPath(this);
    }

    /**
     * Returns the path of the given child of this node.
     */
    protected abstract String doGetPath(ConfigNode childNode);
}
