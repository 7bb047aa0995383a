/*
 * Stand-in for the Xiaomi push SDK's log (an obfuscated class of the SDK, not served): m logs a
 * message and p logs a throwable, both to android.util.Log under the SDK's tag.
 */
package h.n.a.a.a;

import android.util.Log;

public class c {

    private static final String TAG = "MiPushLog";

    public static void m(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void p(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
