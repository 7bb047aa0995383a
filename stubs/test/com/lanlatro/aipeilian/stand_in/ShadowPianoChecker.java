/*
 * Stand-in for the product's native pitch shifter (com.lanlatro.classroom.PianoChecker,
 * libPianoTuner, not to be had here), as a Robolectric shadow: it keeps the pitch scale it is
 * given and resamples a frame by it (read faster for a scale above 1, slower below), with linear
 * interpolation. Only the members the app calls; scalePitch takes (input, input length, output,
 * output capacity) as RecordManager passes them.
 */
package com.lanlatro.aipeilian.stand_in;

import com.lanlatro.classroom.PianoChecker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PianoChecker.class)
public class ShadowPianoChecker {

    /**
     * A new checker leaves the pitch as it is.
     */
    private volatile float scale = 1f;

    @Implementation
    protected float getPitchScale() {
        return scale;
    }

    @Implementation
    protected void setPitchScale(float x) {
        scale = x;
    }

    /**
     * Output sample i is the input at position i * scale; returns the samples written, which end
     * with the input or the output's capacity.
     */
    @Implementation
    protected int scalePitch(float[] input, int inputLength, float[] output, int outputCapacity) {
        float s = scale;
        if (s <= 0 || inputLength <= 0) {
            return 0;
        }
        int capacity = Math.min(outputCapacity, output.length);
        int written = 0;
        while (written < capacity) {
            float at = written * s;
            int i = (int) at;
            if (i >= inputLength - 1) {
                if (i == inputLength - 1 && at == i) {
                    output[written++] = input[i];
                }
                break;
            }
            float frac = at - i;
            output[written++] = input[i] * (1 - frac) + input[i + 1] * frac;
        }
        return written;
    }
}
