/*
 * The contract MidiDeviceHelper uses for connecting, checking and releasing a MIDI input.
 */
package com.lanlatro.aipeilian.midi_support;

interface MidiConnection<DeviceType> {
    void connectAll();
    boolean isConnected();
    void onDestroy();
}
