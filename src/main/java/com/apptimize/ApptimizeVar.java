package com.apptimize;

/**
 * A dynamic variable: its value comes from the stored configuration, or is the default.
 */
public class ApptimizeVar<T> {
    final String name;
    final Class<?> type;
    /**
     * Null means a plain variable; otherwise it must equal the stored CustomVariableInfo's custom
     * type.
     */
    final String customType;
    final T defaultValue;

    public ApptimizeVar(String name, Class<?> type, String customType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.customType = customType;
        this.defaultValue = defaultValue;
    }
}
