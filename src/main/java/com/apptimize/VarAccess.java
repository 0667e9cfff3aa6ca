/*
 * Reads an ApptimizeVar's package-private name, type, custom type and default value for code in
 * this package.
 */
package com.apptimize;

class VarAccess {
    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static Class<?> getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getCustomType(ApptimizeVar<?> var) {
        return var.customType;
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }
}
