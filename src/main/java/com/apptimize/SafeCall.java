package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Runs the callable and returns its result, or logs any throwable, Errors included, under the tag
 * and returns the fallback.
 */
class SafeCall {
    static Object run(String tag, Object fallback, Callable<Object> call) {
        try {
            return call.call();
        } catch (Throwable t) {
            Logger.error(tag, "Hooked call failed", t);
            return fallback;
        }
    }
}
