/*
 * Runs the real output and tracing bootstraps against a temporary directory. It checks that a
 * tracer, an SLF4J logger and System.out all reach trace.log, while a DEBUG message under the
 * "info" threshold for com.velrerix.* does not.
 */
package com.velrerix.server.serviceability.tracing.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.output.internal.ServiceabilityOutputBootstrap;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class TracingBootstrapTest {

    @Test
    public void tracerSlf4jAndSystemOutReachTraceFile() throws Exception {
        File dir = Files.createTempDirectory("trace").toFile();
        // Saved before tracing starts, since the test expects System.out to end up feeding the
        // trace file.
        PrintStream out = System.out;
        ServiceabilityOutputBootstrap.start();
        try {
            TracingBootstrap.start(ServiceabilityOutputBootstrap.getDestinationRegistry(), ServiceabilityOutputBootstrap.getEntryFilterFactory(),
                ServiceabilityOutputBootstrap.getEntryPublisherFactory(), Collections.singletonMap("com.velrerix.*", "info"), dir.getPath());
            Tracer tracer = TracerFactory.createTracer(getClass());
            // The tracer formats "%d" with 7, giving "traced 7"; the entry shows ".unknown"
            // because no calling method was set.
            tracer.traceInfo("traced %d", 7);
            tracer.traceDebug("below threshold");
            LoggerFactory.getLogger("com.velrerix.test.Slf").warn("slf {} 100%", 42);
            System.out.println("hello out");
            // An application whose trace file can't be made falls back to the default publisher,
            // which its undeploy leaves open.
            new File(dir, "broken").createNewFile();
            InternalTracerFactory.getEntryPublisherAccessor().applicationDeployed("broken", Collections.<String, Level> emptyMap());
            InternalTracerFactory.getEntryPublisherAccessor().applicationUndeployed("broken");
            // Printing null must still give a "null" line.
            System.out.println((String) null);
            System.out.flush();
        } finally {
            // Both streams are restored in finally, so later code prints to the console even if a
            // step above throws.
            System.setOut(out);
            System.setErr(TracingBootstrap.getOriginalSystemErr());
        }

        String trace = new String(Files.readAllBytes(new File(dir, "trace.log").toPath()));
        assertTrue(trace, trace.contains(" " + getClass().getName() + ".unknown INFO traced 7"));
        assertTrue(trace, trace.contains(" com.velrerix.test.Slf.unknown WARN slf 42 100%"));
        assertTrue(trace, trace.contains(" System.out INFO hello out"));
        assertTrue(trace, trace.contains(" System.out INFO null"));
        assertFalse(trace, trace.contains("below threshold"));
    }
}
