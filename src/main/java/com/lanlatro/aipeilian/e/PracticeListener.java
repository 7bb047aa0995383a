/*
 * Callback set for per-note results with a MIDI note number, silence changes, text messages,
 * recorder states, audio buffers with a PianoChecker, and start and stop.
 */
package com.lanlatro.aipeilian.e;

import com.lanlatro.classroom.PianoChecker;

public interface PracticeListener {

    void onNoteResult(int index, int type, int midiNote);

    void onSilenceChanged(boolean silent);

    void onMessage(String message);

    void onTick(int state);

    void onAudioData(short[] buffer, int dataSize, int readSize, PianoChecker checker);

    void onStart();

    void onStop();
}
