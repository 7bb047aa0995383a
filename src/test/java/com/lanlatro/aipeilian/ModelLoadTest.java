/*
 * Checks how the app finds, downloads, caches and loads its recognition model from the Backend
 * that Harness starts. Each test serves model bytes under a fresh path. It then drives a lesson
 * page, RecognizeRecorderHelper.loadModels or TFLiteLoader directly, and advances Harness time in
 * 20 ms steps until a callback answers. Download counts on the Backend show whether a later load
 * reused the cached file. A changed model version or an unreachable base URL steers the load to
 * the asset. The last test runs DownloadModel against its own local HTTP server to check the saved
 * file name and the progress reports.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanlatro.aipeilian.config.EnvConfig;
import com.lanlatro.aipeilian.d.l.DownloadModel;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;
import com.lanlatro.aipeilian.recorder.RecognizeRecorderHelper;
import com.lanlatro.aipeilian.stand_in.Backend;
import com.lanlatro.aipeilian.tflite.ByteBufferInfo;
import com.lanlatro.aipeilian.tflite.ModelOptions;
import com.lanlatro.aipeilian.tflite.TFLiteLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The model check and download: v1/model/getNewModel, DownloadModel, the md5 check, AesCipher, the asset fallback. */
@RunWith(RobolectricTestRunner.class)
public class ModelLoadTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Each test works with the Backend that this call returns, and reads its call and download
        // counts.
        backend = Harness.start();
    }

    private static String servedModel(String name) throws Exception {
        // System.nanoTime in the path keeps every served model distinct, so nothing cached by an
        // earlier call can satisfy this one, and its download count starts at zero, as in
        // "models/123456-v2.tflite".
        String path = "models/" + System.nanoTime() + "-" + name;
        // The served bytes are the UTF-8 text "weights of " plus the name, which the loaded buffer
        // is later compared with byte for byte.
        Harness.serveModel(path, ("weights of " + name).getBytes(StandardCharsets.UTF_8));
        return path;
    }

    /** Runs the app's model check and load (RecognizeRecorderHelper.loadModels) to its answer. */
    private static ByteBufferInfo load() {
        return load(null);
    }

    /** Runs TFLiteLoader with these options, or without them the app's model check and load, to its answer. */
    private static ByteBufferInfo load(ModelOptions options) {
        // A one-element array lets the anonymous callback write back. It ends up holding a
        // ByteBufferInfo on success or the error String, and stays null until either callback
        // runs.
        Object[] answer = {null};
        TFLiteLoader.Callback callback = new TFLiteLoader.Callback() {
            @Override
            public void onSuccess(ByteBufferInfo info) {
                answer[0] = info;
            }

            @Override
            public void onError(String message) {
                answer[0] = message;
            }
        };
        if (options != null) {
            TFLiteLoader.getInstance().load(RuntimeEnvironment.getApplication(), null, options, callback);
        } else {
            RecognizeRecorderHelper.loadModels(RuntimeEnvironment.getApplication(), null, callback);
        }
        // Polls for at most 150 steps of 20 ms (3000 ms of Harness time) and stops once either
        // callback has written. An error String or a null left in the slot fails the assertion
        // below, with that value as the message.
        for (int waited = 0; waited < 3000 && answer[0] == null; waited += 20) {
            Harness.advance(20);
        }
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof ByteBufferInfo);
        return (ByteBufferInfo) answer[0];
    }

    private static byte[] bytes(ByteBufferInfo info) {
        // Duplicating and rewinding reads from position zero without moving the loader's own
        // buffer, so remaining() is the whole content up to the limit.
        ByteBuffer buffer = info.getByteBuffer().duplicate();
        buffer.rewind();
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    @Test
    public void openingThePageFetchesTheServedModelOnce() throws Exception {
        String path = servedModel("page.tflite");
        // Taken before the page opens, so the final assertion counts only the checks made by the
        // two opens.
        int checks = backend.callCount("v1/model/getNewModel");
        LessonPage first = LessonPage.open(2);
        // Keeps the first page open until its download has reached the Backend, so the second page
        // finds the model already present.
        for (int waited = 0; waited < 3000 && backend.downloadCount(path) == 0; waited += 20) {
            Harness.advance(20);
        }
        first.close();
        LessonPage second = LessonPage.open(2);
        Harness.advance(500);
        second.close();
        // Every open checks for a new model, so two opens add two calls, while the file itself is
        // fetched only once.
        assertEquals(checks + 2, backend.callCount("v1/model/getNewModel"));
        assertEquals(1, backend.downloadCount(path));
    }

    @Test
    public void loadsTheDownloadOrItsCacheAndFallsBackToTheAsset() throws Exception {
        String path = servedModel("v2.tflite");
        ByteBufferInfo downloaded = load();
        // substring(7) drops the 7 characters of "models/", so the loaded file must be named after
        // the served path's last part.
        assertTrue(downloaded.getPath(), downloaded.getPath().endsWith(path.substring(7)));
        assertArrayEquals("weights of v2.tflite".getBytes(StandardCharsets.UTF_8), bytes(downloaded));
        // A second load gives the same path, and the unchanged download count below shows it came
        // from the cache.
        assertEquals(downloaded.getPath(), load().getPath());
        assertEquals(1, backend.downloadCount(path));

        servedModel("bad.tflite");
        // With this version set on the Backend, the load must reject the newly served file and
        // answer the asset instead; the finally block clears the version again.
        backend.setModelVersion("0123456789abcdef0123456789abcdef");
        try {
            assertEquals("small_model.tflite", load().getPath());
        } finally {
            backend.setModelVersion(null);
        }

        // A base URL where the model check is expected to fail, so both loads below go to their
        // asset.
        EnvConfig.baseUrl = "http://127.0.0.1:9/";
        // Rebuilds the Retrofit client so that it picks up the changed baseUrl.
        RetrofitClient.reCreate();
        try {
            ByteBufferInfo asset = load();
            assertEquals("small_model.tflite", asset.getPath());
            assertTrue(bytes(asset).length > 0);
            // A caller's own asset is the fallback when the download fails.
            assertEquals("GS.sf2", load(new ModelOptions.Builder().setRemoteOptions(null, EnvConfig.baseUrl, "models/none", "0123456789abcdef0123456789abcdef", true)
                    .setAssetOptions("GS.sf2", false).build()).getPath());
        } finally {
            // Starts Harness again after the base URL change, whether or not the assertions
            // passed.
            Harness.start();
        }
    }

    @Test
    public void aDownloadTakesTheServersFileNameAndReportsProgress() throws Exception {
        // A server naming the file in Content-Disposition, its second half after more than a second.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Declares 8192 bytes, then sends and flushes the first 4096 and sleeps 1300 ms before the
        // rest, so the client sees a partial download for over a second.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"served.tflite\"");
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                Thread.sleep(1300);
                out.write(new byte[4096]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "named-" + System.nanoTime());
            // The request names "models/m.bin", but the expected path below uses served.tflite
            // from the header.
            DownloadModel model = new DownloadModel("http://127.0.0.1:" + server.getAddress().getPort() + "/", "models/m.bin", dir, null, 2, null);
            List<Long> progress = new ArrayList<>();
            model.setListener((item, current, total) -> progress.add(current));
            // blockingFirst waits for the download Observable's first item, which is the absolute
            // path of the saved file.
            assertEquals(new File(dir, "served.tflite").getAbsolutePath(), model.download().blockingFirst());
            // Runs the work queued on the main looper, where listener calls may be delivered,
            // before the list is checked.
            ShadowLooper.idleMainLooper();
            assertFalse(progress.isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
