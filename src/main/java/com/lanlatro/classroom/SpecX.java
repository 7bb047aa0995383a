package com.lanlatro.classroom;

public class SpecX {

    static {
        MelspecLoader.ensureLoaded();
    }

    public static native boolean isMute(float[] frame, int frameOffset);

    public static native void reset();

    public static native void muteReset(boolean isRealtimePitch, int offset);

    public static native int melspec(float[] frames, int framesCnt, float[] mels, int melsOffset);

    public static native float getRTNormalHitLimit(int width, float deltaTime, float volume, float rms);

    public static native float getRTChordInfoLimit(int width, float volume, float rms);

    public static native float getRTSpecialChordHitLimit(int width, int sep, float volume, float rms);
}
