/*
 * Hook callback that sets MethodHooks.ok to whether the receiver of the hooked call is a
 * GregorianCalendar.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.GregorianCalendar;

class CalendarCallback extends UnitState {
    @Override
    public void onCall(Method method, Object thisObject, Object[] args, Object result) {
        MethodHooks.ok = thisObject instanceof GregorianCalendar;
    }
}
