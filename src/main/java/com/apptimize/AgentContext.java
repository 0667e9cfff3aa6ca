/*
 * Wraps a single Logger instance, created with the context and returned by getLogger.
 */
package com.apptimize;

public class AgentContext {
    private final Logger logger = new Logger();

    public Logger getLogger() {
        return logger;
    }
}
