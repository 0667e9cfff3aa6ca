/*
 * Returns the app-private "apptimize" directory, which Android creates if it is missing.
 */
package com.apptimize;

import android.content.Context;
import java.io.File;

class AppDirectories {
    static File get(Context context) {
        return context.getDir("apptimize", Context.MODE_PRIVATE);
    }
}
