/*
 * Stand-in for the framework MIDI service (android.media.midi, the system service "midi") with one
 * keyboard under Robolectric, which has neither. It is a plain IMidiManager binder put on
 * ServiceManager: it lists the keyboard while attached, tells registered listeners of it arriving
 * and leaving, and opens it through a device server whose output ports are ShadowMidiOutputPort
 * (the port's socket to the device stands in as the port itself). The bytes a run plays go to
 * the receivers connected to the keyboard's open output ports.
 */
package com.lanlatro.aipeilian.stand_in;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MidiServiceKeyboard extends IMidiManager.Stub {

    private static final MidiServiceKeyboard SERVICE = new MidiServiceKeyboard();

    private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ShadowMidiOutputPort> openPorts = new CopyOnWriteArrayList<>();
    private volatile MidiDeviceInfo keyboard;
    private int nextId = 1;

    /**
     * Plugs the keyboard in: the USB host and MIDI features, the service, and the device on it.
     */
    public static MidiDeviceInfo attach(Context context) {
        return attach(context, 1);
    }

    /**
     * Plugs in a keyboard with that many output ports.
     */
    public static MidiDeviceInfo attach(Context context, int outputPorts) {
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, SERVICE);
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Stand-in");
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, "MIDI Keyboard");
        String[] outputs = new String[outputPorts];
        Arrays.fill(outputs, "out");
        MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, SERVICE.nextId++, 1, outputPorts,
                new String[]{"in"}, outputs, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        SERVICE.keyboard = info;
        for (IMidiDeviceListener listener : SERVICE.listeners) {
            try {
                listener.onDeviceAdded(info);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
        return info;
    }

    public static void detach() {
        MidiDeviceInfo info = SERVICE.keyboard;
        SERVICE.keyboard = null;
        if (info == null) {
            return;
        }
        for (IMidiDeviceListener listener : SERVICE.listeners) {
            try {
                listener.onDeviceRemoved(info);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Plays MIDI bytes: each open output port of the keyboard sends them to its receivers.
     */
    public static void play(byte[] midi) {
        for (ShadowMidiOutputPort port : SERVICE.openPorts) {
            port.send(midi, System.nanoTime());
        }
    }

    public static boolean attached() {
        return SERVICE.keyboard != null;
    }

    static void portOpened(ShadowMidiOutputPort port) {
        SERVICE.openPorts.add(port);
    }

    static void portClosed(ShadowMidiOutputPort port) {
        SERVICE.openPorts.remove(port);
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo info = keyboard;
        return info == null ? new MidiDeviceInfo[0] : new MidiDeviceInfo[]{info};
    }

    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
    }

    @Override
    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the keyboard if it is the one attached; otherwise the callback gets no server.
     */
    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        boolean present = info != null && info.equals(keyboard);
        callback.onDeviceOpened(present ? new Server(info) : null, present ? new Binder() : null);
    }

    @Override
    public void openBluetoothDevice(IBinder clientToken, android.bluetooth.BluetoothDevice device, IMidiDeviceOpenCallback callback) throws RemoteException {
        callback.onDeviceOpened(null, null);
    }

    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
    }

    @Override
    public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int numInputPorts, int numOutputPorts, String[] inputPortNames,
                                               String[] outputPortNames, Bundle properties, int type, int defaultProtocol) {
        return null;
    }

    @Override
    public void unregisterDeviceServer(IMidiDeviceServer server) {
    }

    @Override
    public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) {
        return null;
    }

    @Override
    public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo info) {
        return null;
    }

    @Override
    public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {
    }

    @Override
    public void updateTotalBytes(IMidiDeviceServer server, int inputBytes, int outputBytes) {
    }

    /**
     * The opened keyboard. Output ports are handed out as a descriptor that ShadowMidiOutputPort
     * never reads; the keyboard has no input port for the app to write to.
     */
    private static final class Server extends IMidiDeviceServer.Stub {
        private final MidiDeviceInfo info;

        Server(MidiDeviceInfo info) {
            this.info = info;
        }

        @Override
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            return null;
        }

        @Override
        public FileDescriptor openOutputPort(IBinder token, int portNumber) {
            return portNumber >= 0 && portNumber < info.getOutputPortCount() ? new FileDescriptor() : null;
        }

        @Override
        public void closePort(IBinder token) {
        }

        @Override
        public void closeDevice() {
        }

        @Override
        public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) {
            return 0;
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return info;
        }

        @Override
        public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
        }
    }
}
