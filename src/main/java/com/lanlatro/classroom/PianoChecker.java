/*
 * Java wrapper over native pitch functions: the static block loads the PianoTuner library, then
 * the constructor hands the pitch mode to the native createChecker.
 */
package com.lanlatro.classroom;

public class PianoChecker {

    static {
        PianoTunerLoader.ensureLoaded();
    }

    public PianoChecker(int pitchMode) {
        createChecker(pitchMode);
    }

    public native float getPitchScale();

    public native void setPitchScale(float x);

    public native int scalePitch(float[] outputFrame, int outputOffset, float[] inputFrame, int inputOffset);

    public native void createChecker(int pitchMode);

}
