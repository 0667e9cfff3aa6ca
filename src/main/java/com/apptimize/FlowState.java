/*
 * Holds a static int counter shared within the package, starting at zero.
 */
package com.apptimize;

class FlowState {
    static int counter;
}
