/*
 * Declares the listener that is told a test's name and the variant that ran.
 */
package com.apptimize;

public class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName);
    }
}
