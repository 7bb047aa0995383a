package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.lanlatro.aipeilian.config.EnvConfig;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;
import com.lanlatro.aipeilian.stand_in.Backend;
import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.aipeilian.upload.QiniuUploadDelegate;
import com.lanlatro.x5_webview.RecognizeJsInterface;

import java.time.Duration;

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

    static void playMidi(String hex) {
        StartApp.say("midi", "no keyboard attached");
    }

    static void printBackend() {
        StartApp.say("backend", "records " + backend.getRecords());
        StartApp.say("backend", "readings " + backend.getReadings());
        StartApp.say("backend", "oss " + backend.getOssObjects().keySet() + ", qiniu " + backend.getQiniuObjects().keySet());
    }
}
