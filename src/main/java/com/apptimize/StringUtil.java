/*
 * buildKey joins prefix, group and name while skipping nulls, so (null, "a", "b") gives "ab";
 * displayName wraps a key in double quotes.
 */
package com.apptimize;

class StringUtil {
    static String buildKey(String prefix, String group, String name) {
        StringBuilder key = new StringBuilder();
        for (String part : new String[]{prefix, group, name}) {
            if (part != null) {
                key.append(part);
            }
        }
        return key.toString();
    }

    static String displayName(String key) {
        return "\"" + key + "\"";
    }
}
