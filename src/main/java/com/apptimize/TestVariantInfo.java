/*
 * Config entry for a test whose value is the name of the chosen variant method and whose type is
 * ApptimizeTest.
 */
package com.apptimize;

public class TestVariantInfo extends ConfigInfo implements ApptimizeTestInfo {
    public TestVariantInfo(String methodName) {
        super(ApptimizeTest.class, methodName);
    }

    @Override
    public String getMethodName() {
        return (String) getValue();
    }
}
