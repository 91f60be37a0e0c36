package com.velrerix.server.config.core;

/**
 * A leaf of a configuration tree: a string, number text or boolean.
 */
public interface ScalarConfigNode extends ConfigNode {

    <T> T getValue();
}
