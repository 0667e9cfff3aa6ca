/*
 * Error kinds; a constant's name is the text written to uploads.
 */
package com.apptimize;

enum ErrorType {
    VariableHasWrongType
}
