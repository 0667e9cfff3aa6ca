/*
 * A ConfigInfo that also carries a custom type name, which the tests show must equal the
 * variable's own custom type.
 */
package com.apptimize;

public class CustomVariableInfo extends ConfigInfo {
    private final String customType;

    public CustomVariableInfo(Class<?> type, String customType, Object value) {
        super(type, value);
        this.customType = customType;
    }

    public String getCustomType() {
        return customType;
    }
}
