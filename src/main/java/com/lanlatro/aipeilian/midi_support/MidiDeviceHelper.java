/*
 * Chooses how the app receives MIDI input and ties that connection to a lifecycle. The constructor
 * picks one MidiConnection implementation, and incoming bytes go to the given MidiDataListener.
 * Connection events go to the Callback. reconnect, isConnected and onDestroy forward to that
 * connection. Creating the helper does not connect anything; reconnect() does.
 */
package com.lanlatro.aipeilian.midi_support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiManager;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.lanlatro.aipeilian.midi_support.listener.MidiDataListener;

public class MidiDeviceHelper implements LifecycleObserver {
    private final MidiConnection<?> connection;

    public MidiDeviceHelper(Context context,
                            Lifecycle lifecycle,
                            MidiDataListener listener,
                            Callback callback) {
        // The framework MIDI path needs API 23 and the FEATURE_MIDI system feature. Every other
        // device uses UsbMidiConnector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            MidiManager mm = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
            connection = new SystemMidiConnection(mm, listener, callback);
        } else {
            connection = new UsbMidiConnector(context, listener, callback);
        }

        // A null lifecycle is allowed, but the owner must then call onDestroy itself to release
        // the connection.
        if (lifecycle != null) {
            lifecycle.addObserver(this);
        }
    }

    public static boolean hasUsbHost(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Asks the connection to open every device it currently knows about.
     */
    public void reconnect() {
        connection.connectAll();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        connection.onDestroy();
    }

    public interface Callback {
        /**
         * On the framework path, sourceKey is the MidiPortKey of the port that was opened.
         */
        void onConnected(Object sourceKey);

        void onError(Throwable e);

        void onDisconnected();
    }

}
