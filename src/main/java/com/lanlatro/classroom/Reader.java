/*
 * Static native entry points of the melspec library, loaded by the static block: a ground-truth
 * file is set by createOrReset, and recorded mel frames or pitch/position pairs are matched, with
 * results returned as byte arrays.
 */
package com.lanlatro.classroom;

import androidx.annotation.Keep;

public class Reader {

    static {
        MelspecLoader.ensureLoaded();
    }

    public static native void createOrReset(String gtFile);

    public static native byte[] processMatch(float[][] recordingMels, long time);

    public static native byte[] match(int[] pitches, int[] positions);

    public static native byte[] next();

    public static native byte[] getGroundTruth();

    @Keep
    public static native byte[] getThresholdsStrJson();

    @Keep
    public static native int setThresholdsTable(float[] thresholda, float[] thresholdb, float[] recThreshold);
}
