/*
 * Static methods whose parameters mirror SpecXListener callbacks: stats, state, position, range,
 * start, silence, message, result, buffer and failure. Every body shown is empty, so a call
 * returns without touching the listener.
 */
package com.lanlatro.aipeilian.recorder;

public final class SpecXEventDispatcher {

    /**
     * The listener argument is not read; none of the counts are passed anywhere.
     */
    public static void onStats(SpecXListener listener, long segments, long silentFrames, long activeFrames, long pendingSegments, long renderedFrames) {
    }

    public static void onState(SpecXListener listener, int state) {
    }

    public static void onPosition(SpecXListener listener, long positionMillis) {
    }

    public static void onRange(SpecXListener listener, long startMillis, long endMillis) {
    }

    public static void onStart(SpecXListener listener) {
    }

    public static void onSilence(SpecXListener listener, boolean isSilence) {
    }

    public static void onMessage(SpecXListener listener, String message) {
    }

    public static void onResult(SpecXListener listener, int spectrumSize, long costTime, ModelConfig modelConfig) {
    }


    public static void onBuffer(SpecXListener listener, short[] shorts, int length) {
    }

    public static void onFail(SpecXListener listener, int code, String message) {
    }
}
