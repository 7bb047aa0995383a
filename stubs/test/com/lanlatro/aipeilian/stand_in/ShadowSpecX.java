/*
 * Stand-in for the product's native spectrum library (com.lanlatro.classroom.SpecX, libmelspec,
 * not to be had here), as a Robolectric shadow. melspec turns each 512 new samples into one column
 * of plain band energies on a pitch scale: band b is centred on pitch 20.5 + 88 (b + 0.5) / bands
 * (column values spread over the 88 piano keys, a little over two bands a key), and holds the power
 * at that pitch's frequency over the last 2048 samples (Hann window, 16000 samples a second),
 * scaled so a full-scale sine at that frequency gives 1; samples left over wait for the next call.
 * isMute compares the window's level with the limit set by muteReset; the hit limits are the
 * strictest limit the caller passes. Only the members the app calls, in the callers' argument
 * order.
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
     * Samples each column's energies are measured over.
     */
    private static final int WINDOW = 2048;
    private static final int RATE = 16000;
    /**
     * Values per column, as SpecXConfig lays out its windows.
     */
    private static final int BANDS = new SpecXConfig().getSpecTotalLength() / new SpecXConfig().getSpecColNum();

    /**
     * Goertzel coefficient 2 cos(2 pi f / rate) of each band's frequency.
     */
    private static final double[] COEFF = new double[BANDS];
    private static final double[] HANN = new double[WINDOW];

    static {
        for (int b = 0; b < BANDS; b++) {
            double pitch = 20.5 + 88.0 * (b + 0.5) / BANDS;
            double freq = 440 * Math.pow(2, (pitch - 69) / 12);
            COEFF[b] = 2 * Math.cos(2 * Math.PI * freq / RATE);
        }
        for (int n = 0; n < WINDOW; n++) {
            HANN[n] = 0.5 - 0.5 * Math.cos(2 * Math.PI * n / WINDOW);
        }
    }

    /**
     * Samples not yet making a whole column.
     */
    private static float[] pending = new float[0];
    /**
     * The last WINDOW samples taken into columns.
     */
    private static float[] history = new float[WINDOW];
    private static boolean muteEnabled;
    private static int muteLimit;

    @Implementation
    protected static synchronized void reset() {
        pending = new float[0];
        history = new float[WINDOW];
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
     * Appends sampleCount samples to the ones kept and writes whole columns to mels, as many as
     * capacity holds; returns the number of floats written.
     */
    @Implementation
    protected static synchronized int melspec(float[] samples, int sampleCount, float[] mels, int capacity) {
        float[] all = Arrays.copyOf(pending, pending.length + sampleCount);
        System.arraycopy(samples, 0, all, pending.length, sampleCount);
        int pos = 0;
        int written = 0;
        double[] windowed = new double[WINDOW];
        double scale = (WINDOW / 4.0) * (WINDOW / 4.0);
        while (all.length - pos >= HOP && written + BANDS <= Math.min(capacity, mels.length)) {
            System.arraycopy(history, HOP, history, 0, WINDOW - HOP);
            System.arraycopy(all, pos, history, WINDOW - HOP, HOP);
            for (int n = 0; n < WINDOW; n++) {
                windowed[n] = history[n] * HANN[n];
            }
            for (int b = 0; b < BANDS; b++) {
                double s1 = 0;
                double s2 = 0;
                for (int n = 0; n < WINDOW; n++) {
                    double s0 = windowed[n] + COEFF[b] * s1 - s2;
                    s2 = s1;
                    s1 = s0;
                }
                mels[written + b] = (float) ((s1 * s1 + s2 * s2 - COEFF[b] * s1 * s2) / scale);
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
