package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.google.gson.JsonParser;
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

import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

import app.common.AppPrefs;
import app.common.PrefsManager;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part shared by the start and the tests: the backend stand-in, the settings, the clock. */
public final class Harness {

    private static Backend backend;
    private static Application prefsApp;
    /**
     * Paths a run served, in order.
     */
    private static final List<String> SERVED = new ArrayList<>();
    /**
     * What the media player was given, by its content, and how long that content plays.
     */
    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> MEDIA = new ConcurrentHashMap<>();

    private Harness() {
    }

    /** Starts the backend stand-in once and points the app's settings at it. */
    public static Backend start() throws Exception {
        if (backend == null) {
            backend = new Backend();
            backend.start();
        }
        // Each test's application is a new process: the preference wrappers don't keep an earlier one's files.
        if (prefsApp != RuntimeEnvironment.getApplication()) {
            prefsApp = RuntimeEnvironment.getApplication();
            Field prefs = AppPrefs.class.getDeclaredField("instance");
            prefs.setAccessible(true);
            prefs.set(null, null);
            Field cache = PrefsManager.class.getDeclaredField("cache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        }
        // A device grants the manifest's normal permissions at install; Robolectric grants none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        EnvConfig.baseUrl = backend.getBaseUrl();
        RetrofitClient.reCreate();
        QiniuUploadDelegate.upHost = backend.getBaseUrl();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        installMediaPlayer();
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
     * The host's media player plays what it is given: a file descriptor is known by its content
     * and plays for as long as that content lasts (a WAV by its header, AAC by its ADTS frames);
     * the metadata retriever reports that length as its duration.
     */
    private static void installMediaPlayer() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                ByteBuffer content = ByteBuffer.allocate((int) (channel.size() - offset));
                channel.read(content, offset);
                byte[] bytes = content.array();
                String key = "content " + hex(MessageDigest.getInstance("MD5").digest(bytes));
                long ms = playingMs(bytes);
                if (ms >= 0) {
                    MEDIA.put(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
                    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(key), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
                }
                return key;
            } catch (Exception e) {
                return fd + " " + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(MEDIA::get);
    }

    /**
     * Length in ms of a PCM WAV or of the ADTS frames the encoder stand-in writes; -1 for anything else.
     */
    static long playingMs(byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (b.length >= 12 && buf.getInt(0) == 0x46464952 && buf.getInt(8) == 0x45564157) {
            int byteRate = 0;
            for (int at = 12; at + 8 <= b.length; at += 8 + buf.getInt(at + 4)) {
                if (buf.getInt(at) == 0x20746d66) {
                    byteRate = buf.getInt(at + 16);
                } else if (buf.getInt(at) == 0x61746164 && byteRate > 0) {
                    return Math.min(buf.getInt(at + 4), b.length - at - 8) * 1000L / byteRate;
                }
            }
            return -1;
        }
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        long samples = 0;
        int rate = 0;
        int at = 0;
        while (at + 7 <= b.length && (b[at] & 0xff) == 0xff && (b[at + 1] & 0xf0) == 0xf0) {
            rate = rates[Math.min(12, (b[at + 2] >> 2) & 0x0f)];
            int length = ((b[at + 3] & 0x03) << 11) | ((b[at + 4] & 0xff) << 3) | ((b[at + 5] & 0xe0) >> 5);
            // The encoder stand-in (start()) passes 16-bit PCM through, so each frame's payload is samples.
            samples += (Math.max(7, length) - 7) / 2;
            at += Math.max(7, length);
        }
        return at > 0 && at >= b.length ? samples * 1000 / rate : -1;
    }

    /**
     * Writes a 16 kHz mono WAV of tones: "PITCH:MS,..", a MIDI pitch (0 for silence) and its
     * length; each tone is a decaying sine over a faint noise floor, as a microphone hears it.
     */
    public static File writeTones(File wav, String tones) throws IOException {
        int rate = 16000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        Random noise = new Random(1);
        for (String tone : tones.split(",")) {
            String[] parts = tone.trim().split(":");
            int pitch = Integer.parseInt(parts[0]);
            int n = Integer.parseInt(parts[1]) * rate / 1000;
            double freq = 440 * Math.pow(2, (pitch - 69) / 12.0);
            for (int i = 0; i < n; i++) {
                int v = noise.nextInt(17) - 8 + (pitch == 0 ? 0 : (int) (12000 * Math.exp(-3.0 * i / rate) * Math.sin(2 * Math.PI * freq * i / rate)));
                pcm.write(v & 0xff);
                pcm.write((v >> 8) & 0xff);
            }
        }
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(0x46464952).putInt(36 + pcm.size()).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(pcm.size());
        File dir = wav.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        pcm.writeTo(out);
        Files.write(wav.toPath(), out.toByteArray());
        return wav;
    }

    /**
     * Serves a model at path for v1/model/getNewModel, its bytes encrypted as the app's loader
     * decrypts them (AES/ECB/PKCS7 under the loader's key); returns the served bytes.
     */
    public static byte[] serveModel(String path, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] served = cipher.doFinal(plain);
        backend.serveModel(path, served);
        SERVED.add(path);
        return served;
    }

    static void serveFile(String path, byte[] bytes) {
        backend.serveFile(path, bytes);
        SERVED.add(path);
    }

    /**
     * The file key of the last recording the backend was told about ("" before any).
     */
    static String lastRecordKey() {
        List<String> records = backend.getRecords();
        return records.isEmpty() ? "" : JsonParser.parseString(records.get(records.size() - 1)).getAsJsonObject().get("fileKeys").getAsString();
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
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
        Map<String, Integer> downloads = new LinkedHashMap<>();
        for (String path : SERVED) {
            downloads.put(path, backend.downloadCount(path));
        }
        StartApp.say("backend", "getNewModel calls " + backend.callCount("v1/model/getNewModel") + ", downloads " + downloads);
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

    /** A Dart call on the app's method channel; its answer is dropped. False when no handler is set. */
    public static boolean dart(MainActivity main, String method, Map<String, Object> args) {
        return main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("plugins.flutter.io/goToNative_method", new MethodCall(method, args), new MethodChannel.Result() {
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
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
