/*
 * Records an error by adding its enum name as one line to the upload queue.
 */
package com.apptimize;

class ErrorReporter {
    private final QueueProvider uploadQueue;

    ErrorReporter(QueueProvider uploadQueue) {
        this.uploadQueue = uploadQueue;
    }

    void report(ErrorType type) {
        // The line reaches the file only when that queue is flushed.
        uploadQueue.getQueue().add(type.name());
    }
}
