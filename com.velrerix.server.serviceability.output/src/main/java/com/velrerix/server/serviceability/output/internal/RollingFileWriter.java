package com.velrerix.server.serviceability.output.internal;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends to a ".log" file. After each flush it asks the policy, so an entry is never split
 * across files; when a roll is required, the file is renamed with the policy's identifier before ".log" (trace.log becomes
 * trace-2024-01-31_13-45-07.log) and a new file is started.
 */
class RollingFileWriter extends Writer {

    private static final String EXTENSION = ".log";

    private final File file;

    private final RolloverPolicy rolloverPolicy;

    private Writer writer;

    private long numberOfCharsOutput;

    RollingFileWriter(File file, RolloverPolicy rolloverPolicy) throws IOException {
        this.file = file;
        this.rolloverPolicy = rolloverPolicy;
        this.writer = new FileWriter(file, true);
        // Starts from the existing file's length, so what an old file already holds counts toward
        // the roll.
        this.numberOfCharsOutput = file.length();
    }

    @Override
    public synchronized void write(char[] cbuf, int off, int len) throws IOException {
        writer.write(cbuf, off, len);
        // Counted in chars and checked against the policy at the next flush.
        numberOfCharsOutput += len;
    }

    private void roll() throws IOException {
        writer.close();
        String path = file.getPath();
        String base = path.endsWith(EXTENSION) ? path.substring(0, path.length() - EXTENSION.length()) : path;
        file.renameTo(new File(base + rolloverPolicy.getRolloverIdentifier() + EXTENSION));
        // Same path as before, now a new empty file.
        writer = new FileWriter(file, true);
        numberOfCharsOutput = 0;
    }

    @Override
    public synchronized void flush() throws IOException {
        writer.flush();
        // Checked only at flush, so a file can pass the limit by whatever was written since the
        // last flush.
        if (rolloverPolicy.isRolloverRequired(numberOfCharsOutput)) {
            roll();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        writer.close();
    }
}
