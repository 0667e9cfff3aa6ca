/*
 * Logs at info level, under MethodHooks' tag, that the method hooks are ready.
 */
package com.apptimize;

class HookEvents {
    static void onInitialized() {
        Logger.info(MethodHooks.logTag, "Method hooks are ready");
    }
}
