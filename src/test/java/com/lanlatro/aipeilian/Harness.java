package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.lanlatro.aipeilian.config.EnvConfig;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;
import com.lanlatro.aipeilian.stand_in.Backend;
import com.lanlatro.aipeilian.upload.QiniuUploadDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
        EnvConfig.baseUrl = backend.getBaseUrl();
        RetrofitClient.reCreate();
        QiniuUploadDelegate.upHost = backend.getBaseUrl();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // Granted at install on a device: the normal permissions the manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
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
     * Length in ms of a PCM WAV or of ADTS AAC frames; -1 for anything else.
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
            samples += 1024L * ((b[at + 6] & 0x03) + 1);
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

    static void playMidi(String hex) {
        StartApp.say("midi", "no keyboard attached");
    }

    static void printBackend() {
        StartApp.say("backend", "records " + backend.getRecords());
        StartApp.say("backend", "readings " + backend.getReadings());
        StartApp.say("backend", "oss " + backend.getOssObjects().keySet() + ", qiniu " + backend.getQiniuObjects().keySet());
        Map<String, Integer> downloads = new LinkedHashMap<>();
        for (String path : SERVED) {
            downloads.put(path, backend.downloadCount(path));
        }
        StartApp.say("backend", "getNewModel calls " + backend.callCount("v1/model/getNewModel") + ", downloads " + downloads);
    }
}
