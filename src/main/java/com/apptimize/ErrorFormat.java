/*
 * Renders a throwable and its causes as Android's stack-trace text.
 */
package com.apptimize;

import android.util.Log;

class ErrorFormat {
    static String describe(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
