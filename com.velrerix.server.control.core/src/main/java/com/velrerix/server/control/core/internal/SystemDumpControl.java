/*
 * Defines the single operation that the dump control exposes: requesting a dump.
 */
package com.velrerix.server.control.core.internal;

public interface SystemDumpControl {

    void generateDump();
}
