package com.apptimize;

import java.lang.reflect.Method;

/**
 * A callback run after a hooked method returns.
 */
public abstract class UnitState {
    /**
     * Static and shared by every subclass; both start at zero.
     */
    static int flowGuard;
    static int loopGuard;

    /**
     * Receives the original arguments and the value the method already returned.
     */
    public abstract void onCall(Method method, Object thisObject, Object[] args, Object result);
}
