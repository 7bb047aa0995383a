/*
 * Reports whether a usable network exists and names its kind as WIFI, 2G, 3G, 4G, 5G or NULL. Both
 * methods first require ACCESS_NETWORK_STATE through PermissionUtils. They then use
 * NetworkCapabilities on API 23 and later, and the older NetworkInfo API below that. Every
 * failure, missing service or exception maps to false or "NULL" rather than propagating.
 */
package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkUtils {


    public static boolean isNetworkAvailable(Context context) {
        boolean checkPermission = PermissionUtils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
        boolean available = false;
        // A denied permission returns false before any system service is touched.
        if (!checkPermission) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // getActiveNetwork needs API 23, so older devices fall back to
                // getActiveNetworkInfo.
                if (Build.VERSION.SDK_INT >= 23) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        if (networkCapabilities != null) {
                            // Transports 1, 0 or 3 count as available at once; if none is present,
                            // transport 4 alone still counts, and any other transport gives false.
                            if (!networkCapabilities.hasTransport(1) && !networkCapabilities.hasTransport(0) && !networkCapabilities.hasTransport(3)) {
                                if (networkCapabilities.hasTransport(4)) {
                                    available = true;
                                }
                                return available;
                            }
                            return true;
                        }
                    }
                } else {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        available = true;
                    }
                    return available;
                }
            }
            // Reached when the manager is null, there is no active network, or the network has no
            // capabilities.
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }


    public static String getNetworkType(Context context) {
        boolean checkPermission;
        Network activeNetwork;
        NetworkCapabilities networkCapabilities;
        NetworkInfo networkInfo;
        NetworkInfo activeNetworkInfo;
        try {
            checkPermission = PermissionUtils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
            if (!checkPermission) {
                return "NULL";
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // On API 23 and later only transport 1 gives WIFI directly; transports 0, 3 or 4,
                // or missing capabilities, fall through to the telephony lookup.
                if (Build.VERSION.SDK_INT >= 23) {
                    activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork == null) {
                        return "NULL";
                    }
                    networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        if (networkCapabilities.hasTransport(1)) {
                            return "WIFI";
                        }
                        if (!networkCapabilities.hasTransport(0) && !networkCapabilities.hasTransport(3) && !networkCapabilities.hasTransport(4)) {
                            return "NULL";
                        }
                    }
                } else {
                    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        return "NULL";
                    }
                    // Below API 23, an active connection is reported as WIFI when the network of
                    // type 1 is connected or connecting; otherwise the telephony type decides.
                    networkInfo = connectivityManager.getNetworkInfo(1);
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        return "WIFI";
                    }
                }
            }
            // Reached for any non-WIFI connection and also when the connectivity manager is null,
            // so the label comes from the telephony network type rather than from the active
            // transport.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "NULL";
            }
            int networkType = telephonyManager.getNetworkType();
            // Type 20 is labelled 5G and other values map through the switch: 13 gives 4G, 8 gives
            // 3G, 2 gives 2G, and unlisted values such as 0 are logged and give NULL.
            if (networkType != 20) {
                switch (networkType) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                        return "2G";
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                        return "3G";
                    case 13:
                        return "4G";
                    default:
                        Log.e("networkType", networkType + "");
                        return "NULL";
                }
            }
            return "5G";
        } catch (Exception ignored) {
            return "NULL";
        }
    }
}
