/*
 * Tests the rolling file path. One test checks that a flush past the size limit moves the written
 * text into a time-stamped file while later text stays in trace.log. The other repeats a
 * four-thread race against a blocking writer and fails if any thread is still alive after its join
 * timeout.
 */
package com.velrerix.server.serviceability.output.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velrerix.server.serviceability.output.AbstractEntry;
import com.velrerix.server.serviceability.output.Level;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class RollingFileWriterTest {

    /**
     * Makes an INFO entry whose text is exactly the given string.
     */
    private static AbstractEntry entry(final String text) {
        return new AbstractEntry(Level.INFO, null, "test", "I") {
            public String getText() {
                return text;
            }
        };
    }

    /**
     * Reads with the platform charset and trims, so surrounding whitespace such as a trailing line
     * end doesn't affect the comparisons.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath())).trim();
    }

    @Test
    public void fileRollsOnFlushOnceItReachesTheMaximumSize() throws Exception {
        File dir = Files.createTempDirectory("roll").toFile();
        File file = new File(dir, "trace.log");
        // With a limit of 10 the test expects the ten-character first entry to trigger a roll at
        // the flush. "abc" is written after that flush, and close does not roll, so it stays in
        // the reopened trace.log.
        WriterDestination destination = new WriterDestination(new RollingFileWriter(file, new StandardRolloverPolicy(10)),
            new StandardDestinationRegistry());
        destination.open();
        destination.write(entry("0123456789"));
        destination.flush();
        destination.write(entry("abc"));
        destination.close();

        // Only rolled names match: trace, a dash, date and time digits in the pattern's form, then
        // .log.
        File[] rolled = dir.listFiles((d, name) -> name.matches("trace-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
        assertEquals(Arrays.toString(dir.list()), 1, rolled.length);
        assertEquals("0123456789", read(rolled[0]));
        assertEquals("abc", read(file));
    }

    @Test
    public void lastCloseWhileSegmentsFlushAndAnEntryWaitsFinishes() throws Exception {
        // Each attempt uses fresh latches and a fresh destination, since thread timing can differ
        // between runs.
        for (int attempt = 0; attempt < 20; attempt++) {
            final CountDownLatch writing = new CountDownLatch(1);
            final CountDownLatch release = new CountDownLatch(1);
            final WriterDestination destination = new WriterDestination(new StringWriter() {

                public StringWriter append(CharSequence text) {
                    if ("first".equals(text)) {
                        writing.countDown();
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                        }
                    }
                    return super.append(text);
                }
            }, 1, d -> {
            });
            destination.open();
            // The first entry's flush holds the writer, the second's waits for it, the third waits
            // for the first's segment, and then the last close comes.
            Thread[] threads = new Thread[] { start(() -> destination.write(entry("first"))), null, null, null };
            writing.await();
            threads[1] = blocked(start(() -> destination.write(entry("second"))));
            threads[2] = blocked(start(() -> destination.write(entry("third"))));
            threads[3] = blocked(start(destination::close));
            release.countDown();
            for (Thread thread : threads) {
                // Waits at most five seconds per thread; a thread still alive after that counts as
                // a deadlock.
                thread.join(5000);
                assertFalse("deadlocked", thread.isAlive());
            }
        }
    }

    private static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Daemon, so a deadlocked thread can't keep the JVM running after the test.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static Thread blocked(Thread thread) throws InterruptedException {
        // Polls until the thread waits to enter a monitor. A thread parked on a latch or in wait()
        // reports WAITING instead and keeps the loop going.
        while (thread.getState() != Thread.State.BLOCKED) {
            Thread.sleep(1);
        }
        return thread;
    }
}
