/*
 * Stand-in for the framework MIDI output port's socket to its device under Robolectric, for the
 * MidiServiceKeyboard: the port keeps the receivers connected to it and sends them what the
 * keyboard plays, instead of reading packets from the device server's socket.
 */
package com.lanlatro.aipeilian.stand_in;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {

    private final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();
    private int portNumber;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        this.portNumber = portNumber;
        MidiServiceKeyboard.portOpened(this);
    }

    @Implementation
    protected int getPortNumber() {
        return portNumber;
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
        receivers.clear();
        MidiServiceKeyboard.portClosed(this);
    }

    void send(byte[] midi, long timestamp) {
        for (MidiReceiver receiver : receivers) {
            try {
                receiver.send(midi, 0, midi.length, timestamp);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
