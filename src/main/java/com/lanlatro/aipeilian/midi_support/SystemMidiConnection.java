/*
 * Connects to framework MIDI devices and holds at most one open output port. The port's bytes go
 * into a MidiParser that feeds the data listener. Device-added callbacks open each output port in
 * turn. Each open first drops whatever was held. Opens complete on a fresh HandlerThread, while
 * connect and disconnect events are posted to the main thread for the Callback. currentKey and
 * outputPort together decide whether the connection counts as connected.
 */
package com.lanlatro.aipeilian.midi_support;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lanlatro.aipeilian.midi_support.listener.MidiDataListener;

import app.common.AppLogger;

import java.io.IOException;

class SystemMidiConnection extends MidiManager.DeviceCallback
        implements MidiConnection<MidiPortKey> {
    protected MidiManager midiManager;
    /**
     * Callback methods always run on the main thread, even when the change happens on an open
     * thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MidiReceiver receiver;
    private final MidiDeviceHelper.Callback callback;
    private MidiDevice device;
    private MidiPortKey currentKey;
    private MidiOutputPort outputPort;

    public SystemMidiConnection(MidiManager midiManager,
                                MidiDataListener listener,
                                MidiDeviceHelper.Callback callback) {
        this.midiManager = midiManager;
        this.callback = callback;
        this.receiver = new MidiParser(listener);
        // Device add and remove callbacks are delivered on the main looper.
        midiManager.registerDeviceCallback(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void connectAll() {
        // Replays every currently known device through the same path as a newly added one.
        for (MidiDeviceInfo info : midiManager.getDevices()) {
            onDeviceAdded(info);
        }
    }

    /**
     * The port is detached from the parser before the device is closed. Both references are then
     * cleared so isConnected turns false.
     */
    public synchronized void disconnect() {
        try {
            if (outputPort != null) {
                outputPort.disconnect(receiver);
            }
            outputPort = null;
            if (device != null) {
                device.close();
            }
            device = null;
        } catch (IOException e) {
            AppLogger.Companion.getInstance().error("close failed: " + e);
        }
    }

    private int countOutputPorts(MidiDeviceInfo info) {
        return info.getOutputPortCount();
    }

    @Override
    public synchronized void onDeviceAdded(MidiDeviceInfo info) {
        int n = countOutputPorts(info);
        for (int pi = 0; pi < n; pi++) {
            // Each port open replaces the previous one, so after the loop currentKey names the
            // device's last output port.
            currentKey = new MidiPortKey(info, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, pi);
            AppLogger.Companion.getInstance().info(currentKey + " was added");
            openDevice(currentKey);
        }
    }

    @Override
    public synchronized void onDeviceRemoved(MidiDeviceInfo info) {
        int n = countOutputPorts(info);
        for (int pi = 0; pi < n; pi++) {
            MidiPortKey key = new MidiPortKey(info, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, pi);
            // Disconnects only when the removed device owned the current port. Other removals are
            // only logged.
            if (key.equals(currentKey)) {
                currentKey = null;
                disconnect();
                postNotify(null);
            }
            AppLogger.Companion.getInstance().info(key + " was removed");
        }
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
    }

    private synchronized void onDeviceOpened(final MidiDeviceInfo info,
                                MidiPortKey key,
                                HandlerThread handlerThread,
                                MidiDevice midiDevice) {
        // The open thread is needed for this callback only, so it quits on every outcome.
        handlerThread.quitSafely();
        // A failed open leaves the connection disconnected and sends no callback.
        if (midiDevice == null) {
            AppLogger.Companion.getInstance().error("could not open " + info);
        } else if (key != currentKey) {
            // currentKey is no longer the key this open was asked with: a later open, a removal or
            // onDestroy came while it was pending, so the device opened here is closed unused.
            try {
                midiDevice.close();
            } catch (IOException e) {
                AppLogger.Companion.getInstance().error("close failed: " + e);
            }
        } else {
            this.device = midiDevice;
            this.outputPort = midiDevice.openOutputPort(key.getPortIndex());
            if (outputPort == null) {
                AppLogger.Companion.getInstance().error("could not open output port for " + info);
                return;
            }
            outputPort.connect(receiver);
            // Reports the currentKey field rather than the key argument, so the callback names
            // whichever port was requested last.
            postNotify(currentKey);
        }
    }

    public void openDevice(final MidiPortKey key) {
        // Any held port is released before a new open is requested.
        disconnect();
        final MidiDeviceInfo info = key.getDeviceInfo();
        // A new thread per open gives the open callback its own looper. It quits once the callback
        // has run.
        final HandlerThread handlerThread = new HandlerThread("OpenMidiDevice");
        handlerThread.start();
        if (info != null) {
            midiManager.openDevice(
                    info,
                    new MidiManager.OnDeviceOpenedListener() {
                        @Override
                        public void onDeviceOpened(MidiDevice device) {
                            SystemMidiConnection.this.onDeviceOpened(info, key, handlerThread, device);
                        }
                    },
                    new Handler(handlerThread.getLooper()));
        }
    }

    // After the state changed, notify the Listener to do something
    private void notifyListener(MidiPortKey currentKey) {
        if (currentKey != null && outputPort != null) {
            callback.onConnected(currentKey);
        } else {
            callback.onDisconnected();
        }
    }

    // We have to notify the changes always in main thread.
    private void postNotify(final MidiPortKey currentKey) {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyListener(currentKey);
                    }
                });
    }

    @Override
    public synchronized boolean isConnected() {
        // A remembered key without an open port does not count as connected.
        return currentKey != null && outputPort != null;
    }

    @Override
    public synchronized void onDestroy() {
        // Clearing the key makes an open still pending close its device instead of holding it.
        currentKey = null;
        disconnect();
        // Unregistering stops further add and remove callbacks from reopening a device.
        this.midiManager.unregisterDeviceCallback(this);
    }
}
