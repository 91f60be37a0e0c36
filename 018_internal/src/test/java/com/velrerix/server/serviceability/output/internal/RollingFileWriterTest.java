package com.velrerix.server.serviceability.output.internal;

import static org.junit.Assert.assertEquals;

import com.velrerix.server.serviceability.output.AbstractEntry;
import com.velrerix.server.serviceability.output.Level;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class RollingFileWriterTest {

    private static AbstractEntry entry(final String text) {
        return new AbstractEntry(Level.INFO, null, "test", "I") {
            public String getText() {
                return text;
            }
        };
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath())).trim();
    }

    @Test
    public void fileRollsOnFlushOnceItReachesTheMaximumSize() throws Exception {
        File dir = Files.createTempDirectory("roll").toFile();
        File file = new File(dir, "trace.log");
        WriterDestination destination = new WriterDestination(new RollingFileWriter(file, new StandardRolloverPolicy(10)),
            new StandardDestinationRegistry());
        destination.open();
        destination.write(entry("0123456789"));
        destination.flush();
        destination.write(entry("abc"));
        destination.close();

        File[] rolled = dir.listFiles((d, name) -> name.matches("trace-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
        assertEquals(Arrays.toString(dir.list()), 1, rolled.length);
        assertEquals("0123456789", read(rolled[0]));
        assertEquals("abc", read(file));
    }
}
