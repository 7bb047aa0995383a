/*
 * Gives a device id for the page: the system ANDROID_ID, or, when the system has none, a random
 * UUID made once and kept in the default preferences under "device_id".
 */
package app.common;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        PrefsManager prefs = PrefsManager.getDefault();
        String deviceId = prefs.getString("device_id");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            prefs.putString("device_id", deviceId);
        }
        return deviceId;
    }
}
