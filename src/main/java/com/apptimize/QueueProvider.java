/*
 * Owns one EventQueue for the given file and returns that same instance to every caller.
 */
package com.apptimize;

import java.io.File;

public class QueueProvider {
    private final EventQueue queue;

    public QueueProvider(File file) {
        queue = new EventQueue(file);
    }

    EventQueue getQueue() {
        return queue;
    }
}
