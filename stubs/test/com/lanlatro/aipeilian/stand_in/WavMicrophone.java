/*
 * Stand-in for the device microphone under Robolectric: an AudioRecord source that serves the 16-bit
 * samples of a WAV file, paced in real time (a read of n samples takes n / rate seconds), then silence.
 */
package com.lanlatro.aipeilian.stand_in;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowAudioRecord;

public final class WavMicrophone implements ShadowAudioRecord.AudioRecordSource {

    private final short[] samples;
    private final int sampleRate;
    private int position;

    public WavMicrophone(short[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    /** Reads a PCM 16-bit WAV file (first channel). */
    public static WavMicrophone fromWav(File wav) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        int rate = 16000;
        buf.position(12);
        while (buf.remaining() >= 8) {
            int id = buf.getInt();
            int size = buf.getInt();
            if (id == 0x20746d66) { // "fmt "
                buf.getShort();
                channels = buf.getShort();
                rate = buf.getInt();
                buf.position(buf.position() + size - 8);
            } else if (id == 0x61746164) { // "data"
                int n = Math.min(size, buf.remaining()) / 2 / channels;
                short[] out = new short[n];
                for (int i = 0; i < n; i++) {
                    out[i] = buf.getShort();
                    buf.position(buf.position() + 2 * (channels - 1));
                }
                return new WavMicrophone(out, rate);
            } else {
                buf.position(buf.position() + size);
            }
        }
        throw new IOException("no data chunk in " + wav);
    }

    /** Installs this source for every AudioRecord created from now on. */
    public void install() {
        ShadowAudioRecord.setSource(this);
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        synchronized (this) {
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = position < samples.length ? samples[position++] : 0;
            }
        }
        pace(sizeInShorts);
        return sizeInShorts;
    }

    private void pace(int count) {
        try {
            Thread.sleep(Math.max(1, count * 1000L / sampleRate));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
