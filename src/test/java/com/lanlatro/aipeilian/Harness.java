package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;

import com.lanlatro.aipeilian.config.EnvConfig;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;
import com.lanlatro.aipeilian.recorder.RecordDirectory;
import com.lanlatro.aipeilian.stand_in.Backend;
import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;
import com.lanlatro.aipeilian.stand_in.MidiServiceKeyboard;
import com.lanlatro.aipeilian.stand_in.UsbMidiKeyboard;
import com.lanlatro.aipeilian.upload.QiniuUploadDelegate;
import com.lanlatro.x5_webview.RecognizeJsInterface;

import com.lanlatro.aipeilian.crypto.AesCipher;
import com.lanlatro.aipeilian.recorder.RecordDirectory;
import com.lanlatro.x5_webview.RecognizeJsInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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
        // A device grants the manifest's normal permissions at install; Robolectric grants none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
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
     * Posts a message to the page's bridge object as the page's JavaScript does: on the web view's
     * own bridge thread, not the main thread. False when no bridge object is registered.
     */
    public static boolean postFromPage(String message) throws InterruptedException {
        Object bridge = ShadowPageWebView.pageObject("APPWebViewJavascriptBridge");
        if (bridge == null) {
            return false;
        }
        Thread page = new Thread(() -> ((RecognizeJsInterface) bridge).postMessage(message), "JavaBridge");
        page.start();
        page.join();
        return true;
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
        StartApp.say("backend", "token calls " + backend.callCount("v1/oss/token"));
        backend.getOssObjects().forEach((key, bytes) -> StartApp.say("backend", "oss " + key + ": " + bytes.length + " bytes, md5 " + md5(bytes)));
        backend.getQiniuObjects().forEach((key, bytes) -> StartApp.say("backend", "qiniu " + key + ": " + bytes.length + " bytes, md5 " + md5(bytes)));
        File[] recordings = RecordDirectory.getRecordDir(RuntimeEnvironment.getApplication()).listFiles();
        for (File file : recordings == null ? new File[0] : recordings) {
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                StartApp.say("file", "record/" + file.getName() + ": " + bytes.length + " bytes, md5 " + md5(bytes));
            } catch (IOException e) {
                StartApp.say("file", "record/" + file.getName() + ": " + e);
            }
        }
    }

    /** A script line "tone HZ MS": the microphone plays a sine tone of HZ for MS milliseconds at 16 kHz, then silence. */
    static void tone(String line) {
        String[] parts = line.split("\\s+");
        toneMicrophone(Double.parseDouble(parts[0]), Integer.parseInt(parts[1]));
    }

    /** The microphone plays a sine tone of hz for ms milliseconds at 16 kHz, then silence. */
    public static void toneMicrophone(double hz, int ms) {
        short[] samples = new short[16 * ms];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000));
        }
        new WavMicrophone(samples, 16000).install();
    }

    /** A Dart call on the app's method channel; its answer is dropped. */
    public static void dart(MainActivity main, String method, Map<String, Object> args) {
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("plugins.flutter.io/goToNative_method", new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    /** A script line "backend SETTING VALUE": platForm N, ossFailing B, qiniuFailing B, tokenSeconds S; "stored" prints what it holds. */
    static void setBackend(String line) {
        String[] parts = line.split("\\s+");
        String value = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "platForm":
                backend.setPlatForm(Integer.parseInt(value));
                break;
            case "ossFailing":
                backend.setOssFailing(Boolean.parseBoolean(value));
                break;
            case "qiniuFailing":
                backend.setQiniuFailing(Boolean.parseBoolean(value));
                break;
            case "tokenSeconds":
                backend.setTokenSeconds(Long.parseLong(value));
                break;
            case "stored":
                printBackend();
                break;
            default:
                StartApp.say("?", "unknown backend setting " + parts[0]);
        }
    }

    /** The text of a page call's payload decrypted with the bridge's key, or null when it is not such a payload. */
    static String decryptPayload(RecognizeJsInterface bridge, String js) {
        int open = js.indexOf('(');
        if (bridge == null || bridge.getCipherKey() == null || open < 0 || !js.endsWith(")")) {
            return null;
        }
        try {
            return AesCipher.decrypt(js.substring(open + 1, js.length() - 1).replace("\"", ""), bridge.getCipherKey());
        } catch (Exception e) {
            return null;
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
