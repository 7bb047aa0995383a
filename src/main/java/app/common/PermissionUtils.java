/*
 * Checks runtime permissions through reflection against whichever compatibility class can be
 * loaded, and reads JVM proxy system properties to tell whether an HTTP proxy is set.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;

public class PermissionUtils {
    public static boolean checkPermission(Context context, String permission) {
        Class<?> cls;
        try {
            // Tries the support-library class first and then falls back to
            // androidx.core.content.ContextCompat; if neither loads, the check is skipped and
            // true is returned.
            cls = Class.forName("android.support.v4.content.ContextCompat");
        } catch (Exception ignored) {
            cls = null;
        }
        if (cls == null) {
            try {
                cls = Class.forName("androidx.core.content.ContextCompat");
            } catch (Exception ignored) {
            }
        }
        if (cls == null) {
            return true;
        }
        try {
            // A result other than 0 counts as denied and logs a manifest hint, while any
            // reflection failure is logged and treated as granted.
            if (((Integer) cls.getMethod("checkSelfPermission", Context.class, String.class).invoke(null, context, permission)).intValue() != 0) {
                AppLogger.DebugLogger.getInstance().warn("Permission You can fix this by adding the following to your AndroidManifest.xml file:\n<uses-permission android:name=\"" + permission + "\" />");
                return false;
            }
            return true;
        } catch (Exception e) {
            AppLogger.DebugLogger.getInstance().warn("Permission " + e.toString());
            return true;
        }
    }

    public static boolean isProxyEnabled() {
        String property = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        String portValue = "-1";
        if (proxyPort != null) {
            portValue = proxyPort;
        }
        // A missing port property becomes -1, so a host with no port gives false, while host
        // "proxy" with port 8080 gives true.
        int port = Integer.parseInt(portValue);
        return (TextUtils.isEmpty(property) || port == -1) ? false : true;
    }
}
