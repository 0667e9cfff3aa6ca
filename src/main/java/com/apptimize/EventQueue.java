/*
 * Buffers text lines in memory and appends them to one file when flushed, each ending in a newline
 * and encoded as UTF-8. Both methods synchronize on the queue, so a line added during a flush
 * waits, and the file receives lines in the order they were added. A failed write leaves the
 * buffer intact, so the next flush tries every kept line again.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lines pending until flush() appends them to the file.
 */
class EventQueue {
    private static final String logTag = EventQueue.class.getSimpleName();

    private final File file;
    private final List<String> pending = new ArrayList<String>();

    EventQueue(File file) {
        this.file = file;
    }

    synchronized void add(String line) {
        pending.add(line);
    }

    synchronized void flush() {
        StringBuilder text = new StringBuilder();
        for (String line : pending) {
            text.append(line).append('\n');
        }
        // Opens the file in append mode, so earlier flushes stay in it; a flush with nothing
        // pending still creates the file.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            // Clearing only after the write succeeds keeps the lines when opening or writing
            // throws.
            pending.clear();
        } catch (IOException e) {
            Logger.error(logTag, "Could not write " + file + ", keeping " + pending.size() + " lines", e);
        }
    }
}
