package com.velrerix.json.parser;

import java.net.URL;

/**
 * Parses a JSON document into a tree of {@link Node}s.
 */
public interface JSONParser {

    /**
     * Declares Exception so implementations may throw any checked failure.
     */
    Node parse(URL url) throws Exception;
}
