package com.apptimize;

import java.lang.reflect.Method;

/**
 * The native bridge that hooks methods, loaded by MethodHooks from hooks.dex.
 */
public interface MethodHook {
    boolean prepare();

    /**
     * Returns whether hooking could be turned on.
     */
    boolean enable();

    void hookMethod(Method method, int numArgs, boolean requiresConstructor);
}
