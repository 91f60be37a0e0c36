/*
 * Checks that a FileSystemWatcher on a temporary directory reports the creation, modification and
 * deletion of one file, in that order. It also checks that nothing is reported for a file whose
 * name matches the exclude pattern. Real threads and real writes are used, so each step waits for
 * the expected event count before the next change.
 */
package com.velrerix.server.io.core.fs;

import static org.junit.Assert.assertEquals;

import com.velrerix.server.concurrent.core.ThreadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class FileSystemWatcherTests {

    @Test
    public void reportsCreatedModifiedAndDeletedFilesButNotExcludedOnes() throws Exception {
        File dir = Files.createTempDirectory("watched").toFile();
        File file = new File(dir, "app.jar");
        // Copy-on-write list, because the listener may add to it from a thread the ThreadManager
        // made while the test reads it.
        final List<String> events = new CopyOnWriteArrayList<String>();
        // Minimal ThreadManager that hands back plain, unstarted threads, none of which count as
        // engine managed.
        FileSystemWatcher watcher = new FileSystemWatcher(dir, new ThreadManager() {
            public Thread newThread(Runnable runnable, String name) {
                return new Thread(runnable, name);
            }

            public boolean isEngineManagedThread(Thread thread) {
                return false;
            }
        }, ".*\\.tmp");
        watcher.addListener(new FileSystemListener() {
            public void onChange(String filename, FileSystemEvent eventType) {
                events.add(eventType + " " + new File(filename).getName());
            }
        });
        watcher.start();
        try {
            Files.write(file.toPath(), new byte[1]);
            Files.write(new File(dir, "ignored.tmp").toPath(), new byte[1]);
            // Waiting for the creation before rewriting the file keeps the two changes apart, so
            // each is reported on its own.
            await(events, 1);
            Files.write(file.toPath(), new byte[2]);
            await(events, 2);
            file.delete();
            await(events, 3);
        } finally {
            watcher.stop();
        }
        assertEquals("[CREATED app.jar, MODIFIED app.jar, DELETED app.jar]", events.toString());
    }

    /**
     * Polls every 50 ms for up to 100 tries, about five seconds, and returns quietly on timeout; a
     * missed event then shows in the final assertEquals.
     */
    private static void await(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(50);
        }
    }
}
