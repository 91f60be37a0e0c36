/*
 * Writes a dump for a throwable by passing it, together with the bootstrap configuration and dump
 * extensions given at construction, to a newly built StandardDumpGenerator on each request; the
 * two fields are never reassigned after construction.
 */
package com.velrerix.server.ffdc.core.internal;

import com.velrerix.server.bootstrap.BootstrapConfiguration;
import com.velrerix.server.serviceability.ffdc.DumpExtension;
import com.velrerix.server.serviceability.ffdc.DumpGenerator;
import com.velrerix.server.serviceability.ffdc.FFDCService;

import java.util.Set;

/**
 * The standard implementation of the FFDCService service interface. This uses a
 * {@link StandardDumpGenerator} to generate the dumps.
 */
public class StandardFFDCService implements FFDCService {

    private final BootstrapConfiguration bootstrapConfiguration;
    private final Set<DumpExtension> dumpExtensions;

    public StandardFFDCService(BootstrapConfiguration bootstrapConfiguration, Set<DumpExtension> dumpExtensions) {
        this.bootstrapConfiguration = bootstrapConfiguration;
        this.dumpExtensions = dumpExtensions;
    }

    public void generateDump(Throwable throwable) {
        // A new generator is built for every call, so no generator instance is reused between
        // dumps.
        DumpGenerator dumpGenerator = new StandardDumpGenerator(this.bootstrapConfiguration, this.dumpExtensions);
        dumpGenerator.createDumpFile(throwable);
    }
}
