/*
 * Checks voice playback asked for by the page. h5ToNativePlayVoice fetches a URL from the Backend
 * or uses a local recording, reports each task as its tick passes and answers cbPlay at the end.
 * h5ToNativeStopPlayVoice cuts playback short. setUp opens a musicType 2 page and tearDown closes
 * it. serveTone serves a one-tone WAV at a fresh path, so download counts show whether a second
 * play reused the file.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lanlatro.aipeilian.stand_in.Backend;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** h5ToNativePlayVoice and h5ToNativeStopPlayVoice, from the page through RecognizeDelegate to TTSPlayer and back. */
@RunWith(RobolectricTestRunner.class)
public class PlayVoiceTest {

    private Backend backend;
    private LessonPage page;

    @Before
    public void setUp() throws Exception {
        backend = Harness.start();
        page = LessonPage.open(2);
    }

    @After
    public void tearDown() {
        page.close();
    }

    /** Serves a tone of ms at a fresh path; returns the path. */
    static String serveTone(Backend backend, int ms) throws Exception {
        // nanoTime keeps the path fresh, so the download count for it starts at zero.
        String path = "voice/" + System.nanoTime() + ".wav";
        // "69:" + ms describes one tone lasting ms, so 800 gives "69:800".
        File wav = Harness.writeTones(new File(RuntimeEnvironment.getApplication().getFilesDir(), path), "69:" + ms);
        backend.serveFile(path, Files.readAllBytes(wav.toPath()));
        return path;
    }

    private void play(String url, String more) {
        // The JSON is built by concatenation: url is inserted unescaped, and more is appended raw,
        // so it must start with a comma, such as ",\"task\":[...]".
        page.post("h5ToNativePlayVoice", "{\"callJs\":\"cbPlay\",\"url\":\"" + url + "\"" + more + "}");
    }

    /** Lets ms pass; no further task or end reaches the page. */
    private void assertNothingMore(long ms) {
        Harness.advance(ms);
        // Any script that names a playback task or cbPlay fails the test.
        for (String script : page.scripts()) {
            assertTrue(script, !script.contains("PlaybackTask") && !script.contains("cbPlay"));
        }
    }

    @Test
    public void playsTheUrlDownloadedOnceReportingEachTaskThenTheEnd() throws Exception {
        String path = serveTone(backend, 800);
        // Both task ticks, 200 and 500, fall inside the 800 ms tone, and each index comes back as
        // a string, "0" then "1".
        play(backend.getBaseUrl() + path, ",\"task\":[{\"index\":0,\"tick\":200},{\"index\":1,\"tick\":500}]");
        assertNotNull(page.awaitScript("callbackNextPlaybackTask(\"0\")", 1000));
        assertNotNull(page.awaitScript("callbackNextPlaybackTask(\"1\")", 1000));
        assertTrue(page.awaitScript("cbPlay", 1000).contains("\"success\":true"));

        // Plays the same URL again without tasks; the count below stays at one, so the file was
        // reused.
        play(backend.getBaseUrl() + path, "");
        assertTrue(page.awaitScript("cbPlay", 3000).contains("\"success\":true"));
        assertEquals(1, backend.downloadCount(path));
    }

    @Test
    public void stopPlayVoiceStopsThePlayback() throws Exception {
        play(backend.getBaseUrl() + serveTone(backend, 1000), ",\"task\":[{\"index\":0,\"tick\":200},{\"index\":1,\"tick\":700}]");
        assertNotNull(page.awaitScript("callbackNextPlaybackTask(\"0\")", 2000));
        page.post("h5ToNativeStopPlayVoice", "{\"callJs\":\"cbStop\"}");
        assertTrue(page.awaitScript("cbStop", 1000).contains("\"success\":true"));
        // 1200 ms covers the rest of the 1000 ms tone, including the task at tick 700, and neither
        // that task nor a cbPlay end may arrive.
        assertNothingMore(1200);
    }

    @Test
    public void aUrlThatCantBeFetchedAnswersFailure() {
        // This path is never served, so the download fails and cbPlay reports failure.
        play(backend.getBaseUrl() + "voice/none.wav", "");
        assertTrue(page.awaitScript("cbPlay", 3000).contains("\"success\":false"));
    }

    @Test
    public void afterAnUploadTheLocalRecordingPlays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WavMicrophone.fromWav(Harness.writeTones(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mic.wav"), "64:800")).install();
        page.post("h5ToNativeRecordStart", "{\"callJs\":\"cbStart\"}");
        assertTrue(page.awaitScript("cbStart", 5000).contains("\"success\":true"));
        // 600 ms of recording from the 800 ms tone before it ends.
        Harness.advance(600);
        page.post("h5ToNativeRecordEnd", "{\"callJs\":\"cbEnd\"}");
        assertNotNull(page.awaitScript("cbEnd", 2000));
        page.post("getRecordUrl", "{\"callJs\":\"cbUrl\"}");
        assertNotNull(page.awaitScript("cbUrl", 5000));
        // Waits up to 2000 ms for Harness to hold the key of the uploaded recording.
        for (int waited = 0; waited < 2000 && Harness.lastRecordKey().isEmpty(); waited += 20) {
            Harness.advance(20);
        }

        // The URL is never served; with localKey the answer names a local .aac file, and the
        // Backend sees no download.
        play(backend.getBaseUrl() + "voice/uploaded.wav", ",\"localKey\":\"" + Harness.lastRecordKey() + "\"");
        String end = page.awaitScript("cbPlay", 3000);
        assertTrue(end, end.contains("\"success\":true") && end.contains(".aac"));
        assertEquals(0, backend.downloadCount("voice/uploaded.wav"));
    }
}
