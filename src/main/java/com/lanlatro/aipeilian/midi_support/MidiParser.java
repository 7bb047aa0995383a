/*
 * Splits a raw MIDI byte stream into complete messages and passes each one to a MidiDataListener.
 * Channel and system-common messages are assembled in a small buffer, and running status is
 * honored. Real-time bytes are forwarded alone. SysEx bytes are forwarded as slices of the
 * caller's array, which can span several onSend calls. Parser state persists between calls, so one
 * instance must serve one stream.
 */
package com.lanlatro.aipeilian.midi_support;

import android.media.midi.MidiReceiver;

import com.lanlatro.aipeilian.midi_support.listener.MidiDataListener;

public class MidiParser extends MidiReceiver {
    /**
     * Expected total message length. Channel lengths are indexed by the status high nibble minus
     * 8, so 0xC0 gives index 4, which is 2. System lengths are indexed by the low nibble of 0xFn,
     * so 0xF2 gives 3.
     */
    public static final int[] CHANNEL_LENGTHS = new int[]{3, 3, 3, 3, 2, 2, 3};
    public static final int[] SYSTEM_LENGTHS = new int[]{1, 2, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private int count;
    private int pendingBytes;
    private byte runningStatus;
    private byte[] buffer = new byte[3];
    private boolean inSysEx;
    private MidiDataListener sink;

    public MidiParser(MidiDataListener sink) {
        this.sink = sink;
    }

    public static int getMessageLength(byte status) {
        int hb = status & 0xFF;
        if (hb >= 0xF0) {
            return SYSTEM_LENGTHS[hb & 0x0F];
        } else if (hb >= 0x80) {
            return CHANNEL_LENGTHS[(hb >> 4) - 8];
        } else {
            return 0;
        }
    }

    @Override
    public void onSend(byte[] data, int offset, int length, long timestamp) {
        // An unfinished SysEx from the previous call continues from the first byte of this one.
        int start = inSysEx ? offset : -1;

        for (int i = 0; i < length; i++) {
            byte b = data[offset];
            int hb = b & 0xFF;
            if (hb >= 0x80) {
                // Status byte
                if (hb < 0xF0) {
                    // Channel message
                    runningStatus = b;
                    count = 1;
                    // pendingBytes counts the data bytes still needed. For example, 0x90 needs 3 -
                    // 1 = 2.
                    pendingBytes = getMessageLength(b) - 1;
                } else if (hb >= 0xF8) {
                    // Real-time
                    if (inSysEx) {
                        // A real-time byte inside SysEx first flushes the SysEx bytes before it,
                        // then SysEx resumes after it.
                        sink.onMidiData(data, start, offset - start, timestamp);
                        start = offset + 1;
                    }
                    // Treat as single byte message.
                    sink.onMidiData(data, offset, 1, timestamp);
                } else if (hb == 0xF0) {
                    // SysEx begin
                    inSysEx = true;
                    start = offset;
                } else if (hb == 0xF7) {
                    // SysEx end
                    if (inSysEx) {
                        sink.onMidiData(data, start, offset - start + 1, timestamp);
                        inSysEx = false;
                        start = -1;
                    }
                } else {
                    // System Common
                    buffer[0] = b;
                    runningStatus = 0;
                    count = 1;
                    pendingBytes = getMessageLength(b) - 1;
                    if (pendingBytes == 0) {
                        // A one-byte message such as tune request is complete at once.
                        sink.onMidiData(buffer, 0, count, timestamp);
                    }
                }
            } else if (!inSysEx && pendingBytes > 0) {
                // Data byte outside of SysEx; with no status awaiting data it is dropped.
                buffer[count++] = b;
                if (--pendingBytes == 0) {
                    if (runningStatus != 0) {
                        // Running status
                        buffer[0] = runningStatus;
                    }
                    sink.onMidiData(buffer, 0, count, timestamp);
                    // After a message completes, the counters reset for the same status. Further
                    // data bytes then form new messages without a new status byte, as running
                    // status requires.
                    pendingBytes = getMessageLength(buffer[0]) - 1;
                    count = 1;
                }
            }
            offset++;
        }

        // Sys Ex is partially sent if the status starts but does not end in this call.
        if (start >= 0 && start < offset) {
            sink.onMidiData(data, start, offset - start, timestamp);
        }
    }
}
