package com.lanlatro.aipeilian;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import de.sciss.jump3r.lowlevel.LameDecoder;

/** Test helper: sound made for the microphone and read back from the app's files. */
public final class Sound {

    private Sound() {
    }

    /** n samples of a sine at hz (16 kHz). */
    public static short[] tone(double hz, int n) {
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            out[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000));
        }
        return out;
    }

    public static byte[] bytes(short[] samples) {
        ByteBuffer buf = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buf.asShortBuffer().put(samples);
        return buf.array();
    }

    public static short[] shorts(byte[] bytes, int from, int to) {
        short[] out = new short[(to - from) / 2];
        ByteBuffer.wrap(bytes, from, to - from).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    /** A 16 kHz mono 16-bit WAV file. */
    public static File wav(File file, short[] samples) throws IOException {
        byte[] data = bytes(samples);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.array());
        out.write(data);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * The main frequency of an MP3 file (MPEG-2 layer III frames), decoded with jump3r's LAME
     * decoder and measured by zero crossings after the first frames.
     */
    public static double mp3Hz(File file) throws IOException {
        byte[] all = Files.readAllBytes(file.toPath());
        if ((all[0] & 0xFF) != 0xFF || (all[1] & 0xFE) != 0xF2) {
            throw new IOException("no MPEG-2 layer III frame");
        }
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        int crossings = 0;
        try {
            LameDecoder decoder = new LameDecoder(file.getPath());
            ByteBuffer frame = ByteBuffer.allocate(576 * 2);
            short last = 0;
            for (int f = 0; f < 20; f++) {
                decoder.decode(frame, true);
                short[] pcm = shorts(frame.array(), 0, frame.capacity());
                for (short s : pcm) {
                    if (f >= 4 && (s >= 0) != (last >= 0)) {
                        crossings++;
                    }
                    last = s;
                }
            }
            decoder.close();
        } finally {
            System.setOut(out);
        }
        return crossings / 2.0 / (16 * 576 / 16000.0);
    }

    /**
     * The payload of an ADTS stream; the test encoder passes PCM through, so it is the samples
     * that were encoded. Checks each header's sync word and length on the way.
     */
    public static short[] adtsPcm(File file) throws IOException {
        byte[] all = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int p = 0;
        while (p < all.length) {
            if ((all[p] & 0xFF) != 0xFF || (all[p + 1] & 0xF6) != 0xF0) {
                throw new IOException("no ADTS sync at " + p);
            }
            int length = ((all[p + 3] & 0x03) << 11) | ((all[p + 4] & 0xFF) << 3) | ((all[p + 5] & 0xFF) >> 5);
            pcm.write(all, p + 7, length - 7);
            p += length;
        }
        byte[] bytes = pcm.toByteArray();
        return shorts(bytes, 0, bytes.length);
    }
}
