package com.velrerix.json.parser;

/**
 * The kind of a {@link ScalarNode}.
 */
public enum ScalarNodeType {
    /**
     * Arrays and objects are ListNode and MapNode, not a type here.
     */
    String, Number, Boolean
}
