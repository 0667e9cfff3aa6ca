/*
 * Finds a method of any visibility declared on the class or its nearest superclass that declares
 * it, walking up to Object. Interfaces are not searched.
 */
package com.apptimize;

import java.lang.reflect.Method;

class MethodLookup {
    static Method find(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // The exception names the starting class, not the class where the search ended.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
