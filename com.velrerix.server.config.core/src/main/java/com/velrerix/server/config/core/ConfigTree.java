package com.velrerix.server.config.core;

/**
 * A configuration tree read from one config file: its config points by name.
 */
public interface ConfigTree {

    /**
     * Returns the config point of the given name; the JSON tree returns null for a name it does
     * not hold.
     */
    ConfigPoint getConfigPoint(String name);

    /**
     * Returns the scalar at <code>point:key</code> (nested keys separated by '.') as a String.
     */
    String getStringValue(String path);

    /**
     * Returns the scalar at <code>point:key</code> (nested keys separated by '.') as an int.
     */
    int getIntValue(String path);
}
