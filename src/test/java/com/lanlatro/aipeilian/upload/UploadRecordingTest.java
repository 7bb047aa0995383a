package com.lanlatro.aipeilian.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lanlatro.aipeilian.Harness;
import com.lanlatro.aipeilian.MainActivity;
import com.lanlatro.aipeilian.Sound;
import com.lanlatro.aipeilian.config.EnvConfig;
import com.lanlatro.aipeilian.crypto.AesCipher;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;
import com.lanlatro.aipeilian.stand_in.Backend;
import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.X5WebViewActivity;

import app.common.AppPrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Recordings go up from the lesson page: OSS or Qiniu by the token's platForm, the other as fallback, the backend told, the page answered. */
@RunWith(RobolectricTestRunner.class)
public class UploadRecordingTest {

    /** The page's key for the music sheet and the answers: the bridge's placeholder key. */
    private static final String PAGE_KEY = "YOUR_CIPHER_KEY_";

    /**
     * Replaced by each recordOnPage with a freshly started backend.
     */
    private Backend backend;
    /**
     * Null until a recording has opened the page; closePage relies on that.
     */
    private ActivityController<X5WebViewActivity> page;
    /**
     * The page's JavaScript bridge, through which the test posts messages as the page would.
     */
    private RecognizeJsInterface bridge;
    /**
     * Scripts taken from the web view but not yet matched by answer; unmatched calls stay here for
     * later lookups.
     */
    private final List<String> scripts = new ArrayList<>();

    /** Opens the lesson page from Dart, gives it the sheet (and so its key), records ms of a tone and ends. */
    private void recordOnPage(int musicType, int ms) throws Exception {
        backend = Harness.start();
        // Platform 2, tokens of 3600 s and no failing store are the starting point that each test
        // then changes.
        backend.setPlatForm(2);
        backend.setTokenSeconds(3600);
        backend.setOssFailing(false);
        backend.setQiniuFailing(false);
        // Clears any upload token cached by an earlier test, so the next upload fetches one.
        AppPrefs.getInstance().putObject("upload_token", null);
        Application app = RuntimeEnvironment.getApplication();
        // Without the microphone permission, the recording could not start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Harness.toneMicrophone(262, ms);
        Harness.dart(Robolectric.buildActivity(MainActivity.class).setup().get(), "goNativePage", Map.of("classUrl", "file:///android_asset/index.html",
                "musicType", musicType, "token", "tok-up", "userId", 7, "memberLevel", 1));
        // The activity that goNativePage asked to start is built from its intent, so it receives
        // the Dart arguments.
        page = Robolectric.buildActivity(X5WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        bridge = (RecognizeJsInterface) ShadowPageWebView.pageObject("APPWebViewJavascriptBridge");
        // Drops the scripts from loading the page, so answer sees only the calls that follow.
        ShadowPageWebView.takeScripts();
        // The ground truth goes in encrypted with the page key, which also gives the bridge its
        // key.
        post("h5ToNativeMusicSheetforRepeat", "{\"gt\":\"" + AesCipher.encrypt("{\"ground_truth\":[]}", PAGE_KEY) + "\"}");
        // This class id is what the class reading carries later (42).
        post("h5ToNativeClassId", "{\"classId\":\"42\"}");
        post("h5ToNativeRecordStart", "{\"callJs\":\"cbStart\"}");
        assertTrue(answer("cbStart").contains("\"success\":true"));
        Harness.advance(ms);
        // Ends the recording after ms of the tone.
        post("h5ToNativeRecordEnd", "{\"callJs\":\"cbEnd\"}");
        answer("cbEnd");
    }

    @After
    public void closePage() {
        // A test may fail before the page is built.
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    private void post(String key, String args) {
        // Wraps key and args as the page's message JSON. args is inserted raw, so it must already
        // be JSON.
        bridge.postMessage("{\"key\":\"" + key + "\",\"args\":" + args + "}");
        // Runs the tasks the message queued before the test goes on.
        Harness.advance(0);
    }

    /** Waits up to 8 s for the page call of this name and returns its payload. */
    private String answer(String name) {
        for (int waited = 0; waited < 8000; waited += 20) {
            scripts.addAll(ShadowPageWebView.takeScripts());
            for (String js : scripts) {
                // Matches the first recorded call of this function.
                if (js.startsWith("javascript:" + name + "(")) {
                    scripts.remove(js);
                    // Skips "javascript:" (11 characters), the name and "(", and drops the closing
                    // ")". For cbUrl, the prefix is 17 characters long.
                    return js.substring(name.length() + 12, js.length() - 1);
                }
            }
            Harness.advance(20);
        }
        throw new AssertionError("no " + name + " in " + scripts);
    }

    private JSONObject uploadAnswer() throws Exception {
        post("getRecordUrl", "{\"callJs\":\"cbUrl\",\"trackStatus\":1}");
        // The page answer is AES text under the page key; once decrypted, it is the upload's JSON.
        return new JSONObject(AesCipher.decrypt(answer("cbUrl"), PAGE_KEY));
    }

    private File recordFile() throws Exception {
        // Reaches the file through the page's private recognizeDelegate field.
        return (File) field(field(page.get(), "recognizeDelegate"), "recordFile");
    }

    private byte[] recording() throws Exception {
        return Files.readAllBytes(recordFile().toPath());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the fields must be declared
        // there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The save call follows the page's answer: waits up to 3 s for it. */
    private void assertSaved(String bucket, String key, int platForm) throws Exception {
        // Waits up to 3 s, in steps of 20, for a save record mentioning the key.
        for (int waited = 0; backend.getRecords().stream().noneMatch(r -> r.contains(key)) && waited < 3000; waited += 20) {
            Harness.advance(20);
        }
        for (String record : backend.getRecords()) {
            JSONObject saved = new JSONObject(record);
            // Only the record whose fileKeys equals the key is checked.
            if (key.equals(saved.getString("fileKeys"))) {
                assertEquals(bucket, saved.getString("bucket"));
                assertEquals(platForm, saved.getInt("platForm"));
                return;
            }
        }
        throw new AssertionError("no save call for " + key + " in " + backend.getRecords());
    }

    @Test
    public void recordingGoesToOssAndThePageGetsTheEncryptedAnswer() throws Exception {
        recordOnPage(2, 400);
        JSONObject answer = uploadAnswer();

        assertTrue(answer.getBoolean("success"));
        assertEquals(2, answer.getInt("platform"));
        String key = answer.getString("qiniuKey");
        // Keys of recordings start with this prefix.
        assertTrue(key, key.startsWith("result/piano/record/"));
        // The recording's length in ms, as the host's media retriever measures it (16 samples a ms).
        assertEquals(Sound.adtsPcm(recordFile()).length / 16, answer.getLong("recordDuration"), 2);
        assertTrue(answer.has("midiJson"));
        assertNotNull(answer.getJSONArray("tickGroup"));
        // OSS objects are stored as bucket/key, and the stored bytes must equal the recording
        // file.
        assertArrayEquals(recording(), backend.getOssObjects().get(backend.getOssBucket() + "/" + key));
        assertSaved(backend.getOssBucket(), key, 2);
        // The upload's backend calls carry the token given to the page.
        assertEquals("tok-up", backend.getLastJwtToken());
    }

    @Test
    public void platformOneUploadsToQiniuFirst() throws Exception {
        recordOnPage(2, 300);
        // Changed after recording, so it takes effect through the token fetched for this upload.
        backend.setPlatForm(1);
        JSONObject answer = uploadAnswer();

        assertEquals(1, answer.getInt("platform"));
        String key = answer.getString("qiniuKey");
        assertArrayEquals(recording(), backend.getQiniuObjects().get(key));
        // Nothing went to OSS as well.
        assertFalse(backend.getOssObjects().containsKey(backend.getOssBucket() + "/" + key));
        assertSaved(backend.getQiniuBucket(), key, 1);
    }

    @Test
    public void whenTheFirstPlatformFailsTheOtherIsUsed() throws Exception {
        recordOnPage(2, 300);
        // 300-second tokens fall within the renewal margin, so each upload fetches a new one, and
        // the later platForm change is seen.
        backend.setTokenSeconds(300);
        // Platform 2 asks for OSS, which fails, so the upload falls back to Qiniu.
        backend.setOssFailing(true);
        JSONObject toQiniu = uploadAnswer();
        assertEquals(1, toQiniu.getInt("platform"));
        assertTrue(backend.getQiniuObjects().containsKey(toQiniu.getString("qiniuKey")));
        assertSaved(backend.getQiniuBucket(), toQiniu.getString("qiniuKey"), 1);

        backend.setOssFailing(false);
        backend.setQiniuFailing(true);
        backend.setPlatForm(1);
        // Platform 1 asks for Qiniu, which now fails, so OSS is used instead.
        JSONObject toOss = uploadAnswer();
        assertEquals(2, toOss.getInt("platform"));
        assertSaved(backend.getOssBucket(), toOss.getString("qiniuKey"), 2);
    }

    @Test
    public void aCachedTokenIsReusedOnlyWhileItIsFresh() throws Exception {
        recordOnPage(2, 300);
        // The baseline, because recording and earlier calls may already have fetched tokens.
        int calls = backend.callCount("v1/oss/token");
        assertTrue(uploadAnswer().getBoolean("success"));
        assertTrue(uploadAnswer().getBoolean("success"));
        // A 3600 s token is fetched once and reused for the second upload.
        assertEquals(calls + 1, backend.callCount("v1/oss/token"));

        // A token within the 6-minute margin of a 60-minute upload is fetched anew every time.
        backend.setTokenSeconds(300);
        AppPrefs.getInstance().putObject("upload_token", null);
        assertTrue(uploadAnswer().getBoolean("success"));
        assertTrue(uploadAnswer().getBoolean("success"));
        // Two more fetches: 300 s is less than the 360 s margin, so every upload fetches again.
        assertEquals(calls + 3, backend.callCount("v1/oss/token"));
    }

    @Test
    public void failedUploadsAnswerSuccessFalse() throws Exception {
        recordOnPage(2, 300);
        int records = backend.getRecords().size();
        backend.setOssFailing(true);
        backend.setQiniuFailing(true);
        JSONObject bothFailed = uploadAnswer();
        assertFalse(bothFailed.getBoolean("success"));
        // -102 is the code when neither store took the file.
        assertEquals(-102, bothFailed.getInt("code"));

        // Stored with the cached token, but the backend can't be told: the page hears that too.
        backend.setOssFailing(false);
        // Points API calls at a port where nothing answers, then rebuilds the client so the change
        // applies.
        EnvConfig.baseUrl = "http://127.0.0.1:9/";
        RetrofitClient.reCreate();
        try {
            assertTrue(uploadAnswer().getBoolean("success"));
            // A second cbUrl call follows the successful upload and reports the failed save.
            JSONObject notSaved = new JSONObject(AesCipher.decrypt(answer("cbUrl"), PAGE_KEY));
            assertFalse(notSaved.getBoolean("success"));
            assertEquals(-102, notSaved.getInt("code"));

            // No token: the upload is not tried and the page hears why, with the token's code.
            AppPrefs.getInstance().putObject("upload_token", null);
            JSONObject noToken = uploadAnswer();
            assertFalse(noToken.getBoolean("success"));
            assertEquals(-103, noToken.getInt("code"));
            // The token fetch hits the same unreachable address, so the message names the
            // connection failure.
            assertTrue(noToken.getString("msg"), noToken.getString("msg").contains("ConnectException"));
        } finally {
            // Starts the harness again once the API address has been pointed away.
            Harness.start();
        }
        // No save call reached the backend in any of these cases.
        assertEquals(records, backend.getRecords().size());
    }

    @Test
    public void classAudioGoesUpAtRecordEndAndIsSavedAsTheClassReading() throws Exception {
        // The count is taken before recording, so the new reading is found at this index.
        int readings = Harness.start().getReadings().size();
        recordOnPage(1, 1000);
        // Waits up to 5 s, in steps of 20, for the reading that the record end triggers.
        for (int waited = 0; backend.getReadings().size() == readings && waited < 5000; waited += 20) {
            Harness.advance(20);
        }
        JSONObject reading = new JSONObject(backend.getReadings().get(readings));
        assertEquals(42, reading.getInt("classId"));
        String key = reading.getJSONArray("audioKeys").getString(0);
        // The key holds 12 digits, the class id 42 and a 36-character UUID, and ends in .aac.
        assertTrue(key, key.matches("shipu/\\d{12}/42/[0-9a-f-]{36}\\.aac"));
        assertArrayEquals(recording(), backend.getOssObjects().get(backend.getOssBucket() + "/" + key));
    }
}
