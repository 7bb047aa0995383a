/*
 * Static native score tracking from the melspec library: create takes a score file and width, and
 * track, getInfo and getTickRanges return their results as strings.
 */
package com.lanlatro.classroom;

public class Tracker {


    static {
        MelspecLoader.ensureLoaded();
    }

    public static native int create(String scoreFile, int width);

    public static native String track(int[] ticks, int[] notes);

    public static native String getInfo();

    public static native String getTickRanges(int start);
}
