/*
 * Static native wrappers from the melspec library, loaded first by the static block. They cover
 * mute detection with its reset, converting samples into mel values written into a caller-supplied
 * array of given capacity, and per-pitch hit limits built from base, chord and probability
 * factors.
 */
package com.lanlatro.classroom;

public class SpecX {

    static {
        MelspecLoader.ensureLoaded();
    }

    public static native boolean isMute(float[] frame, int length);

    public static native void reset();

    public static native void muteReset(boolean enabled, int limit);

    public static native int melspec(float[] samples, int sampleCount, float[] mels, int capacity);

    public static native float getRTNormalHitLimit(int pitch, float baseFactor, float highestProbLimit, float noneHitLimit);

    public static native float getRTChordInfoLimit(int pitch, float chordFactor, float baseFactor);

    public static native float getRTSpecialChordHitLimit(int pitch, int count, float baseFactor, float chordFactor);
}
