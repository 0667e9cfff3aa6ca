package com.apptimize;

/**
 * Subclassed by the app: baseline() plus one public no-arg method per variant.
 */
public abstract class ApptimizeTest {
    /**
     * Also runs as the fallback when the stored variant cannot be run.
     */
    public abstract void baseline();
}
