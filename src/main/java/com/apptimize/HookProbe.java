package com.apptimize;

/**
 * The method that MethodHooks hooks and calls to see that hooking works.
 */
class HookProbe {
    /**
     * Goes through probe(), so a hook on probe sees this call.
     */
    static String callProbe(String value) {
        return probe(value);
    }

    static String probe(String value) {
        return value;
    }
}
