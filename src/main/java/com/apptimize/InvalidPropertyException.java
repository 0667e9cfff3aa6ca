/*
 * Checked exception that the property readers throw for a value they reject.
 */
package com.apptimize;

public class InvalidPropertyException extends Exception {
    public InvalidPropertyException(String message) {
        super(message);
    }
}
