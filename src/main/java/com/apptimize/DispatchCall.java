/*
 * Packs one hooked call's receiver, method, result and arguments into a Callable. Calling it hands
 * them to MethodHooks.runCallbacks and returns what that gives, so the call can be run later or
 * wrapped by something like SafeCall.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

class DispatchCall implements Callable<Object> {
    private final Object thisObject;
    private final Method method;
    private final Object result;
    private final Object[] args;

    DispatchCall(Object thisObject, Method method, Object result, Object[] args) {
        this.thisObject = thisObject;
        this.method = method;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        return MethodHooks.runCallbacks(thisObject, method, result, args);
    }
}
