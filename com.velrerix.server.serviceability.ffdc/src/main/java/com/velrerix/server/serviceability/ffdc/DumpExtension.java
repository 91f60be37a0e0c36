/*
 * A Dumpable that also reports a name, with extension point name "dump".
 */
package com.velrerix.server.serviceability.ffdc;

public interface DumpExtension extends Dumpable {
    static final public String EXTENSION_POINT_NAME = "dump";

    public String getName();
}
