/*
 * Callback set for per-note results with a MIDI note number, recording toggles, text messages,
 * tick counts, audio buffers with a PianoChecker, and start and stop.
 */
package com.lanlatro.aipeilian.e;

import com.lanlatro.classroom.PianoChecker;

public interface PracticeListener {

    void onNoteResult(int index, int type, int midiNote);

    void onRecordingChanged(boolean recording);

    void onMessage(String message);

    void onTick(int tickCount);

    void onAudioData(short[] buffer, int dataSize, int speed, PianoChecker checker);

    void onStart();

    void onStop();
}
