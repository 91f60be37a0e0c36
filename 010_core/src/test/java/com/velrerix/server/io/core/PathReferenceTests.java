package com.velrerix.server.io.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PathReferenceTests {

    @Test
    public void createsAndDeletesFilesAndDirectories() throws Exception {
        PathReference root = new PathReference(Files.createTempDirectory("path").toFile());
        PathReference file = root.newChild("a/b/file.txt").createFile();
        assertTrue(file.exists() && !file.isDirectory());
        PathReference dir = root.newChild("c/d").createDirectory();
        assertTrue(dir.isDirectory());
        assertTrue(dir.createDirectory().isDirectory());

        assertFalse(root.newChild("a").delete(false));
        assertTrue(root.newChild("a").delete(true));
        assertFalse(file.exists());
        try {
            new PathReference(new File(dir.toFile(), "x")).createFile().newChild("y").createDirectory();
            fail();
        } catch (FatalIOException expected) {
        }
        assertTrue(root.delete(true) && !root.exists());
    }
}
