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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        if (networkCapabilities != null) {
                            // Wi-Fi, cellular or ethernet count as available at once; if none is
                            // present, a VPN alone still counts, and any other transport gives false.
                            if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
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
                // On API 23 and later only the Wi-Fi transport gives WIFI directly; cellular,
                // ethernet or VPN, or missing capabilities, fall through to the telephony lookup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork == null) {
                        return "NULL";
                    }
                    networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return "WIFI";
                        }
                        if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            return "NULL";
                        }
                    }
                } else {
                    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        return "NULL";
                    }
                    // Below API 23, an active connection is reported as WIFI when the Wi-Fi
                    // network is connected or connecting; otherwise the telephony type decides.
                    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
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
            // NR is labelled 5G and other values map through the switch: LTE gives 4G, HSDPA gives
            // 3G, EDGE gives 2G, and unlisted values such as UNKNOWN are logged and give NULL.
            if (networkType != TelephonyManager.NETWORK_TYPE_NR) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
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
