/*
 * Loads the native "PianoTuner" library in the static initializer; calling ensureLoaded forces
 * that initializer to run first.
 */
package com.lanlatro.classroom;

class PianoTunerLoader {

    private static volatile boolean loaded;

    static {
        try {
            System.loadLibrary("PianoTuner");
        } catch (UnsatisfiedLinkError error) {
        }
    }

    static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
    }
}
