package com.velrerix.server.config.core;

import java.util.List;

/**
 * A list of configuration nodes, in order.
 */
public interface ListConfigNode<T> extends ConfigNode {

    /**
     * Returns the nodes of this list in their list order.
     */
    List<T> getNodes();
}
