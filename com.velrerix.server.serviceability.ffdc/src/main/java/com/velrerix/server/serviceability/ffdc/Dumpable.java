/*
 * Lets an object write its state into a dump section through a SectionWriter.
 */
package com.velrerix.server.serviceability.ffdc;

public interface Dumpable {
    public void dump(DumpWriter.SectionWriter writer);
}
