/*
 * One progress point of a playback: the page's task index and the time from the start of the clip,
 * in ms, at which TTSPlayer reports it. An immediate task is TTSPlayer's own first timer and is
 * never reported.
 */
package com.lanlatro.aipeilian.afiletool.ts;

public class PlaybackTask {
    final boolean immediate;
    final int index;
    final long durationMs;

    PlaybackTask(boolean immediate, int index, long durationMs) {
        this.immediate = immediate;
        this.index = index;
        this.durationMs = durationMs;
    }

    public static PlaybackTask of(int index, long durationMs) {
        return new PlaybackTask(false, index, durationMs);
    }
}
