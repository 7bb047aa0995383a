/*
 * Receives raw MIDI bytes; UsbMidiConnector calls it on the main thread with four-byte arrays at
 * offset 0.
 */
package com.lanlatro.aipeilian.midi_support.listener;

public interface MidiDataListener {

    /**
     * 收到 MIDI 数据
     *
     * @param data        数据
     * @param offset      偏移
     * @param count       字节数
     * @param timestampMs 时间戳（毫秒）
     */
    void onMidiData(byte[] data, int offset, int count, long timestampMs);
}
