/*
 * Debug and error logging under one tag; both stay silent unless the static enabled flag is set to
 * true.
 */
package com.lanlatro.aipeilian.recorder.jobs;

import android.util.Log;

public class JobLog {
    public static boolean enabled = false;

    public static void debug(String msg) {
        if (enabled) {
            Log.d(">>cs", msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(">>cs", msg);
        }
    }

}
