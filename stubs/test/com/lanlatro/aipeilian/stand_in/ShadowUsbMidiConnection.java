/*
 * Stand-in for the native side of a USB device connection under Robolectric: Robolectric's
 * ShadowUsbDeviceConnection (claimInterface, which UsbRequest.initialize builds on) plus bulk
 * transfers from an IN endpoint, which read what the attached UsbMidiKeyboard sends, and close,
 * which ends a transfer waiting on it. Transfers to OUT endpoints stay Robolectric's.
 */
package com.lanlatro.aipeilian.stand_in;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbMidiConnection extends ShadowUsbDeviceConnection {

    private volatile boolean closed;

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        try {
            return UsbMidiKeyboard.read(buffer, length, timeout, () -> closed);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        UsbMidiKeyboard.wake();
    }
}
