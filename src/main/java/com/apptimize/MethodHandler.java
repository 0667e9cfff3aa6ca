package com.apptimize;

import java.lang.reflect.Method;

/**
 * Replaces the result of a hooked method.
 */
public interface MethodHandler {
    /**
     * Its return value replaces what the hooked method returns to its caller.
     */
    Object handle(Method method, Object thisObject, Object result);
}
