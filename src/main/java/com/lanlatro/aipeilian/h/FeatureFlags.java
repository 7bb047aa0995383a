/*
 * Fixed answers: MIDI OTG input is always off, the device tag is null and recording is always
 * allowed.
 */
package com.lanlatro.aipeilian.h;

import android.content.Context;

public class FeatureFlags {
    public static boolean isMidiOtgEnabled(Context context) {
        return false;
    }
    public static String getDeviceTag(Context context) {
        return null;
    }
    public static boolean isRecordingAllowed(Context ctx) {
        return true;
    }
}
