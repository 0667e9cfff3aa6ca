/*
 * Pairs a configured value with the class it was stored as; hasNoValue is true for a null value,
 * and the tests show such an entry reading as the default.
 */
package com.apptimize;

public class ConfigInfo {
    private final Class<?> type;
    private final Object value;

    public ConfigInfo(Class<?> type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean hasNoValue() {
        return value == null;
    }
}
