/*
 * Hook callback that sets MethodHooks.checked once the hook on the probed method fires.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ProbeCallback extends UnitState {
    @Override
    public void onCall(Method method, Object thisObject, Object[] args, Object result) {
        MethodHooks.checked = true;
    }
}
