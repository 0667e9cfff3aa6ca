/*
 * Creates and holds the ErrorReporter that writes error names to the given upload queue.
 */
package com.apptimize;

public class Reporter {
    private final ErrorReporter errorReporter;

    public Reporter(QueueProvider uploadQueue) {
        errorReporter = new ErrorReporter(uploadQueue);
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
