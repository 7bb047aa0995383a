/*
 * Stand-in for a USB MIDI keyboard plugged into the device under Robolectric: a USB device with one
 * audio-class (MIDI streaming) interface and a bulk IN endpoint, put on ShadowUsbManager with the
 * USB host feature switched on. It answers the app's permission request as the user would (grant
 * or deny) and serves the bytes a run plays as the bulk transfers the app reads: plain MIDI
 * messages are framed as 4-byte USB-MIDI event packets (cable 0, code index = status high nibble).
 */
package com.lanlatro.aipeilian.stand_in;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

public final class UsbMidiKeyboard {

    private static UsbDevice device;
    private static boolean grant;
    /**
     * Bulk transfers not yet read by the app, oldest first.
     */
    private static final Deque<byte[]> transfers = new ArrayDeque<>();

    private UsbMidiKeyboard() {
    }

    /**
     * Plugs the keyboard in: the USB host feature and the device on the USB manager. The user will
     * answer the app's permission request with grant.
     */
    public static UsbDevice attach(Context context, boolean grant) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(new UsbEndpoint[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{midi});
        UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0499, 0x1617, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "Stand-in", "USB MIDI Keyboard", "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, true, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
        synchronized (transfers) {
            device = keyboard;
            UsbMidiKeyboard.grant = grant;
            transfers.clear();
        }
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(keyboard, false);
        return keyboard;
    }

    /**
     * Unplugs the keyboard: off the USB manager, and the system's detach broadcast.
     */
    public static void detach(Context context) {
        UsbDevice keyboard;
        synchronized (transfers) {
            keyboard = device;
            device = null;
            transfers.notifyAll();
        }
        if (keyboard != null) {
            shadowOf(usbManager(context)).removeUsbDevice(keyboard);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
        }
    }

    /**
     * Plays MIDI channel messages (status, data...) as one bulk transfer of USB-MIDI packets.
     */
    public static void play(byte[] midi) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int i = 0;
        while (i < midi.length) {
            int status = midi[i] & 0xFF;
            int length = status >= 0xC0 && status < 0xE0 ? 2 : 3;
            packets.write(status >> 4);
            for (int k = 0; k < 3; k++) {
                packets.write(k < length && i + k < midi.length ? midi[i + k] : 0);
            }
            i += length;
        }
        send(packets.toByteArray());
    }

    /**
     * Queues raw bytes as one bulk transfer, as the keyboard's endpoint would send them.
     */
    public static void send(byte[] raw) {
        synchronized (transfers) {
            transfers.add(raw.clone());
            transfers.notifyAll();
        }
    }

    static boolean granted(UsbDevice asked) {
        synchronized (transfers) {
            return grant && device != null && device.equals(asked);
        }
    }

    /**
     * Reads the next transfer into buffer (up to length bytes; the rest stays queued). Waits for
     * one, up to timeoutMs when positive, until closed says stop; -1 when nothing came.
     */
    static int read(byte[] buffer, int length, int timeoutMs, Closed closed) throws InterruptedException {
        long end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        synchronized (transfers) {
            while (transfers.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (device == null || closed.closed() || left <= 0) {
                    return -1;
                }
                transfers.wait(Math.min(left, 100));
            }
            byte[] next = transfers.poll();
            int n = Math.min(length, next.length);
            System.arraycopy(next, 0, buffer, 0, n);
            if (n < next.length) {
                byte[] rest = new byte[next.length - n];
                System.arraycopy(next, n, rest, 0, rest.length);
                transfers.addFirst(rest);
            }
            return n;
        }
    }

    static void wake() {
        synchronized (transfers) {
            transfers.notifyAll();
        }
    }

    interface Closed {
        boolean closed();
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
