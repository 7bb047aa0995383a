/*
 * Stand-in for the product's native spectrum library (com.lanlatro.classroom.SpecX, libmelspec,
 * not to be had here), as a Robolectric shadow. melspec turns each 512 samples into one column of
 * plain band energies (band b is the power of DFT bin b + 1 of the block, scaled so a full-scale
 * sine on that bin gives 1), keeping the samples left over for the next call; isMute compares the
 * window's level with the limit set by muteReset; the hit limits are the strictest limit the
 * caller passes. Only the members the app calls, in the callers' argument order.
 */
package com.lanlatro.aipeilian.stand_in;

import com.lanlatro.aipeilian.recorder.SpecXConfig;
import com.lanlatro.classroom.SpecX;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(SpecX.class)
public class ShadowSpecX {

    /**
     * Samples per column: PitchRecognizer counts samples in frames of 512.
     */
    private static final int HOP = 512;
    /**
     * Values per column, as SpecXConfig lays out its windows.
     */
    private static final int BANDS = new SpecXConfig().getSpecTotalLength() / new SpecXConfig().getSpecColNum();

    private static final float[] COS = new float[HOP];
    private static final float[] SIN = new float[HOP];

    static {
        for (int n = 0; n < HOP; n++) {
            COS[n] = (float) Math.cos(2 * Math.PI * n / HOP);
            SIN[n] = (float) Math.sin(2 * Math.PI * n / HOP);
        }
    }

    /**
     * Samples not yet making a whole column.
     */
    private static float[] pending = new float[0];
    private static boolean muteEnabled;
    private static int muteLimit;

    @Implementation
    protected static synchronized void reset() {
        pending = new float[0];
    }

    /**
     * Silence detection is on only when enabled; the limit is in dB of the band energies.
     */
    @Implementation
    protected static synchronized void muteReset(boolean enabled, int limit) {
        muteEnabled = enabled;
        muteLimit = limit;
    }

    /**
     * Appends framesCnt samples to the ones kept and writes whole columns to mels, as many as
     * capacity holds; returns the number of floats written.
     */
    @Implementation
    protected static synchronized int melspec(float[] samples, int framesCnt, float[] mels, int capacity) {
        float[] all = Arrays.copyOf(pending, pending.length + framesCnt);
        System.arraycopy(samples, 0, all, pending.length, framesCnt);
        int pos = 0;
        int written = 0;
        while (all.length - pos >= HOP && written + BANDS <= Math.min(capacity, mels.length)) {
            for (int b = 0; b < BANDS; b++) {
                int bin = b + 1;
                float re = 0;
                float im = 0;
                for (int n = 0; n < HOP; n++) {
                    int k = (bin * n) % HOP;
                    re += all[pos + n] * COS[k];
                    im -= all[pos + n] * SIN[k];
                }
                mels[written + b] = (re * re + im * im) / ((HOP / 2f) * (HOP / 2f));
            }
            pos += HOP;
            written += BANDS;
        }
        pending = Arrays.copyOfRange(all, pos, all.length);
        return written;
    }

    /**
     * The window's level is the mean over its columns of each column's total energy, in dB; the
     * window is silent when detection is on and the level is under the limit.
     */
    @Implementation
    protected static synchronized boolean isMute(float[] frame, int length) {
        if (!muteEnabled) {
            return false;
        }
        int columns = Math.max(1, length / BANDS);
        double sum = 0;
        for (int i = 0; i < Math.min(length, frame.length); i++) {
            sum += frame[i];
        }
        double level = 10 * Math.log10(sum / columns);
        return level < muteLimit;
    }

    @Implementation
    protected static float getRTNormalHitLimit(int pitch, float baseFactor, float highestProbLimit, float noneHitLimit) {
        return Math.max(baseFactor, Math.max(highestProbLimit, noneHitLimit));
    }

    @Implementation
    protected static float getRTChordInfoLimit(int pitch, float chordFactor, float baseFactor) {
        return Math.max(chordFactor, baseFactor);
    }

    @Implementation
    protected static float getRTSpecialChordHitLimit(int pitch, int count, float baseFactor, float chordFactor) {
        return Math.max(baseFactor, chordFactor);
    }
}
