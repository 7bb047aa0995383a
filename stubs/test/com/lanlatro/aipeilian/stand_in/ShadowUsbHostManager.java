/*
 * Stand-in for the system's USB permission dialog under Robolectric: Robolectric's ShadowUsbManager
 * (devices, permissions, openDevice) plus requestPermission, which the platform answers with a
 * broadcast. Here the attached UsbMidiKeyboard's user answers: the app's PendingIntent is sent with
 * the device and whether permission was granted, and a grant is recorded on the manager.
 */
package com.lanlatro.aipeilian.stand_in;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbHostManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        boolean granted = UsbMidiKeyboard.granted(device);
        if (granted) {
            grantPermission(device);
        }
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
