/*
 * Thin static wrappers over android.util.Log with one method per level; critical logs at error
 * level, the same as error. The instance method log writes a warning whose text is the message and
 * the detail joined by a newline.
 */
package com.apptimize;

import android.util.Log;

public class Logger {
    public static boolean flag;

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void critical(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public void log(String tag, String message, String detail) {
        Log.w(tag, message + "\n" + detail);
    }
}
