/*
 * Holds one short MIDI message as a status byte and two data bytes, read through getters.
 */
package com.lanlatro.aipeilian.midi_support;

public class MidiMessage {
    private int status;
    //音符
    private int data1;
    //0 - 127
    private int data2;

    public int getData2() {
        return data2;
    }

    public int getData1() {
        return data1;
    }

    public int getStatus() {
        return status;
    }
}
