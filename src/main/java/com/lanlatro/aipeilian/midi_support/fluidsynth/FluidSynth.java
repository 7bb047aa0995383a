/*
 * Java face of a native synthesizer from the midisynth library: the constructor creates a native
 * instance, and every method passes its handle, with channel, note and velocity values, to the
 * matching native call.
 */
package com.lanlatro.aipeilian.midi_support.fluidsynth;

public class FluidSynth {

    static {
        System.loadLibrary("midisynth");
    }

    /**
     * Native instance handle; destroy releases it, after which no other method may be called.
     */
    private final long handle;

    public FluidSynth() {
        this.handle = newFluidSynth();
    }

    public int loadSoundFont(String filePath) {
        return nativeLoadSoundFont(handle, filePath);
    }

    public void noteOn(int channel, int note, int velocity) {
        nativeNoteOn(handle, channel, note, velocity);
    }

    public void noteOff(int channel, int note) {
        nativeNoteOff(handle, channel, note);
    }

    public void allNotesOff(int channel) {
        nativeAllNoteOff(handle, channel);
    }

    public void destroy() {
        nativeDestroy(handle);
    }

    private native long newFluidSynth();

    private native int nativeLoadSoundFont(long handle, String filePath);

    private native void nativeNoteOn(long handle, int channel, int note, int velocity);

    private native void nativeNoteOff(long handle, int channel, int note);

    private native void nativeAllNoteOff(long handle, int channel);

    private native void nativeDestroy(long handle);
}
