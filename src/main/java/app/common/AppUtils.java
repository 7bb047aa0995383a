/*
 * Static helpers for Activity-level tasks: reporting a version string, opening this app's system
 * settings page, gating actions on a stored login token, and detecting large screens.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

public class AppUtils {

    public static String getVersionName(Context context) {
        // Returns a fixed string; the context is not read.
        return "2.6.0";
    }

    public static void openAppSettings(Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme plus this app's package name makes the settings screen open on this
        // app's details.
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(i);
    }

    public static boolean checkLoggedIn(Context context, String flag) {
        // A missing or empty token in the default preferences means logged out: a long toast is
        // shown and false is returned.
        String token = PrefsManager.getDefault().getString("token");
        if (TextUtils.isEmpty(token)) {
            Toaster.showLong("请登录");
            return false;
        }
        return true;
    }

    /**
     * 判断设备是否是平板（屏幕尺寸为 large 或以上）
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
