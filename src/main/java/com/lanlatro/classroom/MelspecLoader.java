/*
 * Loads the native "melspec" library once, in the static initializer; a load failure is caught and
 * not rethrown.
 */
package com.lanlatro.classroom;

class MelspecLoader {

    private static volatile boolean loaded;

    static {
        try {
            System.loadLibrary("melspec");
        } catch (UnsatisfiedLinkError error) {
        }
    }

    static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
    }
}
