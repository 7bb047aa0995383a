/*
 * The limits SoundNoteDetector decides with, read from SpecXConfig's default probabilities and
 * padding. Probabilities: minProbLimit is the lowest (a frame must stand above it to count),
 * fallbackLimit the normal one used when no note is saved, noneHitLimit the middle one for a pitch
 * no saved note holds, highestProbLimit the high one a chord's best pitch must pass; chordFactor
 * and baseFactor go to SpecX's chord and hit limits. Frames: the first startFrame and the last
 * endFrameMargin frames of a window are padding and are skipped.
 */
package com.lanlatro.aipeilian.recorder.spectrum;

import com.lanlatro.aipeilian.recorder.SpecXConfig;

class Thresholds {
    private static final SpecXConfig CONFIG = new SpecXConfig();

    static float minProbLimit() {
        return CONFIG.getLowestMidiProb();
    }

    static float fallbackLimit() {
        return CONFIG.getNormalMidiProb();
    }

    static float noneHitLimit() {
        return CONFIG.getMidMidiProb();
    }

    static float highestProbLimit() {
        return CONFIG.getHighMidiProb();
    }

    static float chordFactor() {
        return CONFIG.getLowMidiProb();
    }

    static float baseFactor() {
        return CONFIG.getLowerMidiProb();
    }

    static int startFrame() {
        return CONFIG.getLeftSpecPaddingColNum();
    }

    static int endFrameMargin() {
        return CONFIG.getRightSpecPaddingColNum();
    }
}
