/*
 * Exposes the name of the variant method chosen for a test.
 */
package com.apptimize;

public interface ApptimizeTestInfo {
    String getMethodName();
}
