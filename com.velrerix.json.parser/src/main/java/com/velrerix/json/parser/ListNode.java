/*
 * Holds the elements of a JSON array in the list it is given and hands back that same list.
 */
package com.velrerix.json.parser;

import java.util.List;

/**
 * A JSON array.
 */
public class ListNode extends Node {

    private final List<Node> nodes;

    ListNode(List<Node> nodes) {
        this.nodes = nodes;
    }

    public List<Node> getNodes() {
        return this.nodes;
    }
}
