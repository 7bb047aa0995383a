/*
 * Drives the lesson page end to end under Robolectric. Each test sends a Dart method call to
 * MainActivity, builds the X5WebViewActivity from the intent that call started, posts JSON
 * messages to the page bridge and reads back the javascript: calls the WebView received. setUp
 * starts the harness, builds MainActivity and drops earlier calls. answer() keeps unmatched calls
 * in the scripts field, so one lookup never loses calls another will look for. tearDown destroys
 * any page a test left alive.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.lanlatro.aipeilian.crypto.AesCipher;
import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;
import com.lanlatro.classroom.Tracker;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.RecognizeJsInterfaceTest;
import com.lanlatro.x5_webview.X5WebViewActivity;

import app.common.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** The lesson page's jobs as the app joins them: Dart call → MainActivity → X5WebViewActivity → page bridge → JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class LessonPageTest {

    /**
     * The classUrl handed to goNativePage; goNativePageOpensTheLessonWithTheBridge checks that the
     * WebView loaded exactly this string.
     */
    private static final String URL = "file:///android_asset/lesson/index.html";

    private MainActivity main;
    private ActivityController<X5WebViewActivity> page;
    /**
     * Page calls drained from ShadowPageWebView but not yet returned by answer().
     * recordStartAsksForTheMicrophone reads what is left here to show that a call never came.
     */
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Harness.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops calls queued while MainActivity started, so they can't be taken for this test's
        // answers.
        ShadowPageWebView.takeScripts();
    }

    @After
    public void tearDown() {
        // page stays null in tests that never open a lesson, and a page that is already destroyed
        // is not taken down twice.
        if (page != null && !page.get().isDestroyed()) {
            page.pause().stop().destroy();
        }
    }

    /**
     * Pairs up alternating keys and values, so dart("saveUser", "token", "tok-42") sends
     * {token=tok-42}. Keys must be Strings and the count even, or the cast or index fails;
     * Harness.dart must report the call as handled.
     */
    private void dart(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        assertTrue(Harness.dart(main, method, args));
    }

    private X5WebViewActivity openLesson(int musicType) {
        dart("goNativePage", "classUrl", URL, "musicId", "m1", "musicType", musicType, "token", "tok-1", "userId", 7, "memberLevel", 1);
        // getNextStartedActivity takes the intent off the queue, so later reads in the settings
        // tests see only starts that come after it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume on an activity built from the started intent, so it
        // gets the extras that goNativePage put there.
        page = Robolectric.buildActivity(X5WebViewActivity.class, started).setup();
        return page.get();
    }

    private void post(String key, String args) throws Exception {
        // args is put in unescaped and must itself be JSON: post("x", "{}") sends
        // {"key":"x","args":{}}.
        assertTrue(Harness.postFromPage("{\"key\":\"" + key + "\",\"args\":" + args + "}"));
    }

    /** Waits up to 3 s for javascript:fn(..) and returns what it was called with. */
    private String answer(String fn) {
        String prefix = "javascript:" + fn + "(";
        // Polls in 10 ms steps for up to 3000 ms, draining new calls into scripts each round. A
        // match is removed and the text between "fn(" and the last character is returned, so
        // javascript:cbInit({...}) gives {...}. Earlier calls that don't match stay buffered.
        for (int waited = 0; waited < 3000; waited += 10) {
            scripts.addAll(ShadowPageWebView.takeScripts());
            for (String js : scripts) {
                if (js.startsWith(prefix)) {
                    // Removing during the loop is fine because the method returns at once.
                    scripts.remove(js);
                    return js.substring(prefix.length(), js.length() - 1);
                }
            }
            Harness.advance(10);
        }
        throw new AssertionError("no call of " + fn + " in " + scripts);
    }

    private boolean settled(java.util.function.BooleanSupplier done) {
        // Checks done once more after the loop, so a condition that becomes true on the last step
        // still passes.
        for (int waited = 0; waited < 3000 && !done.getAsBoolean(); waited += 10) {
            Harness.advance(10);
        }
        return done.getAsBoolean();
    }

    @Test
    public void saveUserStoresTheToken() {
        // An empty token must leave checkLoggedIn false and a non-empty one make it true.
        dart("saveUser", "token", "");
        assertFalse(AppUtils.checkLoggedIn(main, ""));
        dart("saveUser", "token", "tok-42");
        assertTrue(AppUtils.checkLoggedIn(main, ""));
    }

    @Test
    public void goNativePageOpensTheLessonWithTheBridge() {
        X5WebViewActivity lesson = openLesson(2);
        WebView web = findWebView(lesson.getWindow().getDecorView());
        assertNotNull(web);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("APPWebViewJavascriptBridge") instanceof RecognizeJsInterface);
        // When the page resumes it calls callbackAppForeground with an empty JSON string, whose
        // text is two quote marks.
        assertEquals("\"\"", answer("callbackAppForeground"));
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void initialDataCarriesTheUserAndToken() throws Exception {
        openLesson(2);
        post("getNativeInitialData", "{\"callJs\":\"cbInit\"}");
        JSONObject user = new JSONObject(answer("cbInit")).getJSONObject("userInfo");
        // The token from goNativePage comes back with a "Bearer " prefix.
        assertEquals("Bearer tok-1", user.getString("Jwt-Token"));
        assertEquals(7, user.getInt("uid"));
        assertEquals(1, user.getInt("memberLevel"));
    }

    @Test
    public void backLeavesThePage() throws Exception {
        X5WebViewActivity lesson = openLesson(2);
        post("h5ToNativeBack", "{\"entrence\":\"home\"}");
        assertTrue(settled(lesson::isFinishing));
        assertEquals("退出web页", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reLoginClosesThePage() throws Exception {
        X5WebViewActivity lesson = openLesson(2);
        post("reLogin", "{\"classroom_name\":\"A\",\"classroom_type\":\"1\"}");
        assertTrue(settled(lesson::isFinishing));
    }

    @Test
    public void goSettingOpensTheAppsDetails() throws Exception {
        openLesson(2);
        post("h5ToNativeGoSetting", "{}");
        // peek leaves the intent queued while the test polls for the start; get then takes it to
        // check it.
        assertTrue(settled(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getData().toString());
    }

    @Test
    public void goBleSettingOpensTheBluetoothSettings() throws Exception {
        openLesson(2);
        post("h5ToNativeGoBleSetting", "{}");
        assertTrue(settled(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void recordStartAsksForTheMicrophone() throws Exception {
        openLesson(2);
        // With the permission denied, the page gets callbackNotRecordPermission instead of the
        // cbStart callback.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        post("h5ToNativeRecordStart", "{\"callJs\":\"cbStart\"}");
        assertTrue(answer("callbackNotRecordPermission").contains("没有获取到录音权限"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the grant, a microphone fed 16000 zero samples is installed so that recording can
        // start.
        new WavMicrophone(new short[16000], 16000).install();
        post("h5ToNativeRecordStart", "{\"callJs\":\"cbStart\"}");
        assertTrue(answer("cbStart").contains("\"success\":true"));
        post("h5ToNativeRecordEnd", "{\"callJs\":\"cbEnd\"}");
        answer("cbEnd");
        // The first permission call was already taken by answer(), so any copy left in scripts
        // would have come from the second round.
        assertFalse(scripts.toString().contains("callbackNotRecordPermission"));
    }

    @Test
    public void collectVoiceStatusAnswersTheSwitch() throws Exception {
        openLesson(2);
        post("getCollectVoiceStatus", "{\"callJs\":\"cbVoice\"}");
        assertEquals("{\"collectVoiceStatus\":1}", answer("cbVoice"));
    }

    @Test
    public void sheetInModeOneAnswersTheReadersGroundTruthAndSkipNoteMovesOn() throws Exception {
        openLesson(1);
        String gt = AesCipher.encrypt(RecognizeJsInterfaceTest.GROUND_TRUTH, "YOUR_CIPHER_KEY_");
        post("h5ToNativeMusicSheetParsingResult", "{\"gt\":\"" + gt + "\",\"callJs\":\"cbGt\"}");
        // In mode 1 the sheet is sent encrypted and the answer's gt array has 2 entries; the skip
        // answer's index is then 1.
        assertEquals(2, new JSONObject(answer("cbGt")).getJSONArray("gt").length());
        post("h5ToNativeSkipNote", "{\"callJs\":\"cbSkip\"}");
        assertEquals(1, new JSONObject(answer("cbSkip")).getInt("index"));
    }

    @Test
    public void sheetInOtherModesGoesToTheTracker() throws Exception {
        openLesson(2);
        // A tracker must exist before the sheet is posted; in mode 2 the sheet reaches it as 2
        // steps and not the page.
        Tracker.create("", 1);
        String gt = AesCipher.encrypt(RecognizeJsInterfaceTest.GROUND_TRUTH, "YOUR_CIPHER_KEY_");
        post("h5ToNativeMusicSheetforRepeat", "{\"gt\":\"" + gt + "\",\"callJs\":\"cbGt\"}");
        assertTrue(settled(() -> Tracker.getInfo().contains("\"steps\":2")));
        Harness.advance(50);
        // After a further 50 ms, no cbGt call has reached the page.
        assertFalse(ShadowPageWebView.takeScripts().toString().contains("cbGt"));
    }

    @Test
    public void backgroundAndForegroundReachThePage() {
        openLesson(2);
        answer("callbackAppForeground");
        // Pausing the activity sends callbackAppBackground, and resuming sends
        // callbackAppForeground again.
        page.pause();
        answer("callbackAppBackground");
        page.resume();
        answer("callbackAppForeground");
    }
}
