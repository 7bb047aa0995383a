/*
 * Checks the input paths that MIDI keyboards use. The USB connector reframes 4-byte USB-MIDI
 * packets that arrive split across transfers, skips a non-MIDI device, and stays unconnected
 * without permission. The system MIDI connection hears a keyboard with two output ports only once.
 * MidiParser cuts a raw byte stream into messages. Every path delivers to the same sink, which
 * records each message as space-separated hex bytes, while connection events go to a recording
 * callback.
 */
package com.lanlatro.aipeilian.midi_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.media.midi.MidiManager;

import com.lanlatro.aipeilian.Harness;
import com.lanlatro.aipeilian.LessonPage;
import com.lanlatro.aipeilian.midi_support.listener.MidiDataListener;
import com.lanlatro.aipeilian.stand_in.MidiServiceKeyboard;
import com.lanlatro.aipeilian.stand_in.UsbMidiKeyboard;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the MIDI keyboards rest on: USB-MIDI packets, the USB permission, MIDI stream parsing. */
@RunWith(RobolectricTestRunner.class)
public class MidiInputTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> messages = new ArrayList<>();
    /**
     * Formats each delivered message as two-digit upper-case hex bytes joined by spaces. For
     * example, bytes 0x90 0x3C 0x64 become "90 3C 64".
     */
    private final MidiDataListener sink = (data, offset, count, timestamp) -> {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            text.append(text.length() > 0 ? " " : "").append(String.format("%02X", data[i]));
        }
        messages.add(text.toString());
    };
    private final List<String> events = new ArrayList<>();
    /**
     * Records connection callbacks as "method[args]" strings, so they can be compared as a list.
     */
    private final MidiDeviceHelper.Callback callback = LessonPage.listener(MidiDeviceHelper.Callback.class, events);

    @Test
    public void usbPacketsArriveWholeWhateverTheTransferBoundaries() {
        UsbMidiKeyboard.attach(app, true);
        UsbMidiConnector connector = new UsbMidiConnector(app, sink, callback);
        connector.connectAll();
        // Gives the permission and connection steps time to finish before the connection is
        // checked.
        Harness.advance(400);
        assertTrue(connector.isConnected());
        assertEquals(Arrays.asList("onConnected[USB MIDI Keyboard]"), events);
        // A packet split over two transfers; a packet of a kind the reader drops (code index F).
        UsbMidiKeyboard.send(bytes("0990 3C64 0880"));
        UsbMidiKeyboard.send(bytes("3C00 0990 4064"));
        // 0F F8 00 00 has code index F and is dropped, while 09 90 43 64 is still delivered.
        UsbMidiKeyboard.send(bytes("0FF8 0000 0990 4364"));
        // Waits up to 50 steps of 20 for the four expected messages.
        for (int i = 0; i < 50 && messages.size() < 4; i++) {
            Harness.advance(20);
        }
        // The connection is closed before asserting, so no reader runs on after the test.
        connector.onDestroy();
        // Each packet goes on as status, code index << 4, data 1, data 2.
        assertEquals(Arrays.asList("90 90 3C 64", "80 80 3C 00", "90 90 40 64", "90 90 43 64"), messages);
    }

    @Test
    public void keyboardIsFoundBehindAnUsbDeviceOfAnotherKind() {
        // A mass-storage interface with no endpoints, so the device has nothing the MIDI connector
        // can use.
        UsbInterface storage = new UsbInterface(0, 0, "Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        storage.setEndpoints(new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "Storage", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{storage});
        // Listed before the keyboard.
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/002/003", 0x0781, 0x5567, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "Stand-in", "Flash Drive", "1.0", new UsbConfiguration[]{configuration}, "0002", false, false, true, false, false).build(new IUsbSerialReader.Default());
        // The storage stick is registered before the keyboard is attached.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, false);
        UsbMidiKeyboard.attach(app, true);
        UsbMidiConnector connector = new UsbMidiConnector(app, sink, callback);
        connector.connectAll();
        Harness.advance(400);
        connector.onDestroy();
        // Exactly one connection, to the keyboard, so the stick was passed over and not reported.
        assertEquals(Arrays.asList("onConnected[USB MIDI Keyboard]"), events);
    }

    @Test
    public void keyboardWithTwoOutputPortsIsHeardOnce() {
        MidiServiceKeyboard.attach(app, 2);
        SystemMidiConnection connection = new SystemMidiConnection((MidiManager) app.getSystemService(Context.MIDI_SERVICE), sink, callback);
        connection.connectAll();
        // Waits up to 50 steps of 20 for the connection event, then 100 more so every port can be
        // opened.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Harness.advance(20);
        }
        Harness.advance(100);
        MidiServiceKeyboard.play(bytes("903C64"));
        connection.onDestroy();
        MidiServiceKeyboard.detach();
        // One message for one key played, even though the device has two ports.
        assertEquals(Arrays.asList("90 3C 64"), messages);
    }

    @Test
    public void deniedUsbPermissionLeavesTheKeyboardUnconnected() {
        UsbMidiKeyboard.attach(app, false);
        UsbMidiConnector connector = new UsbMidiConnector(app, sink, callback);
        connector.connectAll();
        Harness.advance(400);
        assertFalse(connector.isConnected());
        // No connection means no callback at all, not even a failure event.
        assertEquals(new ArrayList<>(), events);
        connector.onDestroy();
    }

    @Test
    public void parserSplitsAByteStreamIntoMessages() {
        MidiParser parser = new MidiParser(sink);
        // Data bytes with no status, a note-on over two calls, running status, a clock inside a
        // SysEx, a program change.
        byte[] first = bytes("3C64 4000 903C");
        byte[] rest = bytes("64 4000 F07E F8 01F7 C005 803C00");
        parser.onSend(first, 0, first.length, 0);
        parser.onSend(rest, 0, rest.length, 0);
        // 40 00 reuses the running status 90. The F8 splits the SysEx into "F0 7E" and "01 F7". C0
        // takes one data byte.
        assertEquals(Arrays.asList("90 3C 64", "90 40 00", "F0 7E", "F8", "01 F7", "C0 05", "80 3C 00"), messages);
    }

    private static byte[] bytes(String hex) {
        String digits = hex.replace(" ", "");
        // The "10" prefix keeps leading zero bytes, which BigInteger would otherwise drop, and as
        // 0x10 it needs no sign byte. Copying from index 1 removes it again. The hex must have an
        // even number of digits.
        byte[] out = new BigInteger("10" + digits, 16).toByteArray();
        return Arrays.copyOfRange(out, 1, out.length);
    }
}
