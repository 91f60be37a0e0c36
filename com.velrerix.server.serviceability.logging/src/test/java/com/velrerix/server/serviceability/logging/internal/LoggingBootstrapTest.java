/*
 * Checks that the shared log service drops events logged before LoggingBootstrap.start, and
 * afterwards writes each event with its code, inserts and stack trace to log.log.
 */
package com.velrerix.server.serviceability.logging.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrerix.server.serviceability.logging.LogEventDelegate;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;
import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.output.internal.ServiceabilityOutputBootstrap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoggingBootstrapTest {

    @Test
    public void eventsReachLogFileOnceStarted() throws Exception {
        LogService logService = LogServiceFactory.getLogService();
        logService.log(new LogEventDelegate("test", "TE", 9, Level.INFO), "dropped");

        File dir = Files.createTempDirectory("logs").toFile();
        // The output bootstrap must start first, as its registry and publisher factory are passed
        // to the logging start.
        ServiceabilityOutputBootstrap.start();
        LoggingBootstrap.start(dir.getPath(), ServiceabilityOutputBootstrap.getDestinationRegistry(),
            ServiceabilityOutputBootstrap.getEntryPublisherFactory());
        logService.log(new LogEventDelegate("test", "TE", 1, Level.INFO), "a", 2);
        logService.log(new LogEventDelegate("test", "TE", 2, Level.ERROR), new IllegalStateException("boom"), "b");

        String log = new String(Files.readAllBytes(new File(dir, "log.log").toPath()));
        // The codes follow from the delegates: id 1 at INFO gives TE0001I and id 2 at ERROR gives
        // TE0002E; the stack trace starts on the line after b.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[.+?\\] TE0001I a 2\\R.* TE0002E b\\R"
            + "java.lang.IllegalStateException: boom\\R\\s+at .*"));
        assertFalse(log.contains("dropped"));
    }
}
