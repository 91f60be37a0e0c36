package com.velrerix.json.parser;

/**
 * A JSON string, number or boolean. The value is the unquoted String, the number's text as a
 * String, or a Boolean.
 */
public class ScalarNode extends Node {

    private final ScalarNodeType type;

    private final Object value;

    /**
     * The value's Java type follows type: String for String and Number, Boolean for Boolean.
     */
    ScalarNode(ScalarNodeType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public ScalarNodeType getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }
}
