/*
 * Holds the static disabledOnApi20 flag, which is false until something sets it.
 */
package com.apptimize;

class HookFlags {
    static boolean disabledOnApi20;
}
