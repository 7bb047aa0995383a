package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;

import com.lanlatro.aipeilian.config.EnvConfig;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;
import com.lanlatro.aipeilian.recorder.RecordDirectory;
import com.lanlatro.aipeilian.stand_in.Backend;
import com.lanlatro.aipeilian.stand_in.MidiServiceKeyboard;
import com.lanlatro.aipeilian.stand_in.UsbMidiKeyboard;
import com.lanlatro.aipeilian.upload.QiniuUploadDelegate;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/** The host's part shared by the start and the tests: the backend stand-in, the settings, the clock. */
public final class Harness {

    private static Backend backend;

    private Harness() {
    }

    /** Starts the backend stand-in once and points the app's settings at it. */
    public static Backend start() throws Exception {
        if (backend == null) {
            backend = new Backend();
            backend.start();
        }
        EnvConfig.baseUrl = backend.getBaseUrl();
        RetrofitClient.reCreate();
        QiniuUploadDelegate.upHost = backend.getBaseUrl();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        return backend;
    }

    public static Backend backend() {
        return backend;
    }

    /** Lets ms pass, on the clock and in real time, running the main looper's due work in 10 ms steps. */
    public static void advance(long ms) {
        long left = ms;
        do {
            long step = Math.min(10, left);
            if (step > 0) {
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            left -= step;
        } while (left > 0);
    }

    /**
     * The start's {@code midi} line: {@code attach} plugs a USB keyboard in ({@code attach deny}:
     * the user refuses the USB permission; {@code attach system}: a keyboard served by the
     * framework MIDI service), {@code detach} unplugs it, anything else is MIDI messages in hex
     * played on it.
     */
    static void playMidi(String hex) {
        Application app = RuntimeEnvironment.getApplication();
        if (hex.equals("attach system")) {
            StartApp.say("midi", "attached " + MidiServiceKeyboard.attach(app));
        } else if (hex.startsWith("attach")) {
            StartApp.say("midi", "attached " + UsbMidiKeyboard.attach(app, !hex.endsWith("deny")).getProductName());
        } else if (hex.equals("detach")) {
            UsbMidiKeyboard.detach(app);
            MidiServiceKeyboard.detach();
        } else {
            String digits = hex.replaceAll("\\s+", "");
            byte[] midi = new byte[digits.length() / 2];
            for (int i = 0; i < midi.length; i++) {
                midi[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
            }
            if (MidiServiceKeyboard.attached()) {
                MidiServiceKeyboard.play(midi);
            } else {
                UsbMidiKeyboard.play(midi);
            }
        }
    }

    /** Prints the recordings the app keeps (name and length in bytes). */
    static void printRecordings() {
        File[] files = RecordDirectory.getRecordDir(RuntimeEnvironment.getApplication()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                StartApp.say("file", file.getName() + " " + file.length() + " bytes");
            }
        }
    }

    static void printBackend() {
        StartApp.say("backend", "records " + backend.getRecords());
        StartApp.say("backend", "readings " + backend.getReadings());
        StartApp.say("backend", "oss " + backend.getOssObjects().keySet() + ", qiniu " + backend.getQiniuObjects().keySet());
    }
}
