/*
 * Drives RecognizeJsInterface by posting JSON envelopes to postMessage, then reads which
 * NativeActions calls a recording proxy saw and which scripts ShadowPageWebView captured. setUp
 * moves io work onto the trampoline scheduler so that parsing runs inline. post() then idles the
 * main looper, so everything a message causes has run before the shared calls list is read. Two
 * pieces of state carry over between steps: the calls list, which post() clears, and the captured
 * scripts, which each takeScripts() call returns. Each assertion therefore sees only the latest
 * step's effect. tearDown undoes the scheduler hook so it does not reach other test classes.
 */
package com.lanlatro.x5_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.just.agentwebX5.AgentWebX5;
import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.crypto.AesCipher;
import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.classroom.Reader;
import com.lanlatro.x5_webview.bean.CallJsResultArgs;
import com.lanlatro.x5_webview.bean.ClassIdResultArgs;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The page bridge's rules: parsing, routing by key, the music-sheet payloads, filterAndTrack and isJson. */
@RunWith(RobolectricTestRunner.class)
public class RecognizeJsInterfaceTest {

    /** Two steps as the page sends them, before the bridge renames raw_correct/absolutePitch/voice. */
    public static final String GROUND_TRUTH = "{\"raw_correct\":[{\"tick\":0,\"notes\":[{\"type\":\"pitch\",\"absolutePitch\":60,\"voice\":1}]},"
            + "{\"tick\":480,\"notes\":[{\"type\":\"pitch\",\"absolutePitch\":64,\"voice\":1},{\"type\":\"rest\",\"voice\":1}]}]}";

    /**
     * Holds the actions recorded by the proxy, in order, each as "method:Type value". post()
     * clears it and returns this same list rather than a copy, so a result is only valid until the
     * next post.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Parse inline instead of on an io thread, so each post is handled by the next idle().
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // AgentWebX5.with needs an Activity, and setup() takes this one through create, start and
        // resume first.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Drops any script captured before this test, so the first takeScripts in a test returns
        // only that test's own scripts.
        ShadowPageWebView.takeScripts();
    }

    @After
    public void tearDown() {
        // Removes the io handler installed in setUp.
        RxJavaPlugins.reset();
    }

    /** A bridge whose actions record "name:argument" (the callback name for CallJsResultArgs). */
    private RecognizeJsInterface bridge(int receiveMode) {
        // Every NativeActions method goes to this one handler, which records the method name and
        // its first argument and returns null.
        RecognizeJsInterface.NativeActions actions = (RecognizeJsInterface.NativeActions) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RecognizeJsInterface.NativeActions.class}, (proxy, method, args) -> {
                    // Reflection passes null for a method without parameters, so such an action is
                    // recorded as a bare "name:", for example "openSettings:".
                    Object arg = args == null ? null : args[0];
                    // The wrappers are unwrapped so that routes compare plain text. For example,
                    // callJs "cb" yields "getInitialData:String cb", and classId "1024" yields
                    // "onClassId:String 1024".
                    if (arg instanceof CallJsResultArgs) {
                        arg = ((CallJsResultArgs) arg).getCallJs();
                    } else if (arg instanceof ClassIdResultArgs) {
                        arg = ((ClassIdResultArgs) arg).getClassId();
                    }
                    // A null unwrapped value, such as a missing callback name, records "name:"
                    // with no type. The tests with non-JSON args rely on this.
                    calls.add(method.getName() + ":" + (arg == null ? "" : arg.getClass().getSimpleName() + " " + arg));
                    return null;
                });
        // Each bridge gets a fresh AgentWebX5 on the shared activity. receiveMode is the only
        // constructor input the tests vary: 1 for the sheet payloads, 2 elsewhere.
        return new RecognizeJsInterface(activity, AgentWebX5.with(activity).createAgentWeb(), 0, receiveMode, actions, null);
    }

    private List<String> post(RecognizeJsInterface bridge, String message) {
        calls.clear();
        bridge.postMessage(message);
        // With io work trampolined, the only deferred work is what the bridge posts to the main
        // looper. idle() runs that work before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void eachKeyReachesItsAction() {
        RecognizeJsInterface bridge = bridge(2);
        // Each of these keys carries a callJs name. It must reach exactly one action, and that
        // action must receive the name.
        String[][] routes = {
                {"h5ToNativeRecordStart", "startRecord"}, {"h5ToNativeRecordEnd", "endRecord"}, {"getRecordUrl", "getRecordUrl"},
                {"h5ToNativeEvaluateScore", "onEvaluateScore"}, {"h5ToNativePlayVoice", "playVoice"}, {"h5ToNativePauseRecord", "pauseRecord"},
                {"h5ToNativeResumeRecord", "onResumeRecord"}, {"getNativeInitialData", "getInitialData"}, {"getReceiveMode", "getReceiveMode"},
                {"getBluetoothPermission", "requestBluetoothPermission"}, {"h5ToNativeReceiveMode", "setReceiveMode"},
                {"h5ToNativePianoLights", "setPianoLights"}, {"getCollectVoiceStatus", "queryVoiceStatus"}};
        for (String[] route : routes) {
            // The key is used as the assertion message, so a failure names the route that broke.
            assertEquals(route[0], Arrays.asList(route[1] + ":String cb"), post(bridge, "{\"key\":\"" + route[0] + "\",\"args\":{\"callJs\":\"cb\"}}"));
        }
        // These keys take no callback. Parameterless actions record "name:". The others receive
        // the args object as a String, except the two track keys, which receive a JSONObject.
        String[][] plain = {
                {"h5ToNativeGoSetting", "openSettings:"}, {"h5ToNativeGoBleSetting", "openBleSettings:"},
                {"h5ToNativeReceiveBluetoothStart", "startBluetoothReceive:"}, {"h5ToNativeReceiveBluetoothEnd", "endBluetoothReceive:"},
                {"h5ToNativeStopMidi", "stopMidi:"}, {"h5ToNativePauseMidi", "pauseMidi:"}, {"h5ToNativeResumeMidi", "resumeMidi:"},
                {"h5ToNativeMetronomeStop", "stopMetronome:"}, {"h5ToNativeBack", "onBack:String {\"a\":1}"}, {"reLogin", "onReLogin:String {\"a\":1}"},
                {"h5ToNativeUpdatePlayMidiTempo", "updateMidiTempo:String {\"a\":1}"}, {"h5ToNativeMetronomeStart", "startMetronome:String {\"a\":1}"},
                {"h5ToNativePlayPreBeat", "playPreBeat:String {\"a\":1}"}, {"h5ToNativeMetronomeUpdate", "updateMetronome:String {\"a\":1}"},
                {"trackWithProperties", "trackProperties:JSONObject {\"a\":1}"}, {"trackEnterClassRoom", "trackEnterClassRoom:JSONObject {\"a\":1}"}};
        for (String[] route : plain) {
            assertEquals(route[0], Arrays.asList(route[1]), post(bridge, "{\"key\":\"" + route[0] + "\",\"args\":{\"a\":1}}"));
        }
        assertEquals(Arrays.asList("onClassId:String 1024"), post(bridge, "{\"key\":\"h5ToNativeClassId\",\"args\":{\"classId\":\"1024\"}}"));
        // Only the argument type is checked for the MIDI route, not the message's text.
        assertEquals(1, post(bridge, "{\"key\":\"h5ToNativeMIDISend\",\"args\":{\"channel\":1}}").size());
        assertTrue(calls.get(0).startsWith("sendMidi:MidiMessage"));
    }

    @Test
    public void envelopesWithoutKeyOrArgsOrWithAnUnknownKeyReachNothing() {
        RecognizeJsInterface bridge = bridge(2);
        // A missing key, missing args, an empty key, an unknown key or a body that is not JSON
        // each reach no action at all.
        assertEquals(0, post(bridge, "{\"args\":{\"callJs\":\"cb\"}}").size());
        assertEquals(0, post(bridge, "{\"key\":\"getNativeInitialData\"}").size());
        assertEquals(0, post(bridge, "{\"key\":\"\",\"args\":{}}").size());
        assertEquals(0, post(bridge, "{\"key\":\"h5ToNativeNoSuchKey\",\"args\":{\"callJs\":\"cb\"}}").size());
        assertEquals(0, post(bridge, "not json").size());
        // Args that are not JSON still reach the action, without a callback name.
        assertEquals(Arrays.asList("getInitialData:"), post(bridge, "{\"key\":\"getNativeInitialData\",\"args\":\"cb\"}"));
        assertEquals(Arrays.asList("onClassId:"), post(bridge, "{\"key\":\"h5ToNativeClassId\",\"args\":\"1024\"}"));
        assertEquals(0, post(bridge, "{\"key\":\"trackWithProperties\",\"args\":\"x\"}").size());
    }

    @Test
    public void sheetPayloadIsDecryptedFromGtOrFromPlainArgs() throws Exception {
        RecognizeJsInterface bridge = bridge(1);
        // Encrypting GROUND_TRUTH produces the ciphertext the page would send in "gt".
        String cipher = AesCipher.encrypt(GROUND_TRUTH, "YOUR_CIPHER_KEY_");
        for (String key : new String[]{"h5ToNativeMusicSheetforRepeat", "h5ToNativeMusicSheetParseResult", "h5ToNativeMusicSheetParsingResult"}) {
            // The reader is reset before each key, so the ground truth checked belongs to this key
            // alone.
            Reader.createOrReset("");
            // Each sheet key answers the page through a script, not an action. Trace: the step at
            // tick 0 with pitch 60 becomes {"index":0,"tick":0,"pitches":[60]}. The step at tick
            // 480 keeps pitch 64 and drops its rest, giving {"index":1,"tick":480,"pitches":[64]}.
            assertEquals(0, post(bridge, "{\"key\":\"" + key + "\",\"args\":{\"gt\":\"" + cipher + "\",\"callJs\":\"cbGt\"}}").size());
            assertEquals(Arrays.asList("javascript:cbGt({\"gt\":[{\"index\":0,\"tick\":0,\"pitches\":[60]},{\"index\":1,\"tick\":480,\"pitches\":[64]}]})"),
                    ShadowPageWebView.takeScripts());
        }
        Reader.createOrReset("");
        // Here the args are the bare ciphertext. The reader is still filled, but there is no
        // callback name, so no script is evaluated.
        post(bridge, "{\"key\":\"h5ToNativeMusicSheetParseResult\",\"args\":\"" + cipher + "\"}");
        assertTrue(new String(Reader.getGroundTruth()).contains("[64]"));
        assertEquals(0, ShadowPageWebView.takeScripts().size());
        // Ciphertext under another key fails to decrypt: no reader, no answer, no action.
        Reader.createOrReset("");
        String other = AesCipher.encrypt(GROUND_TRUTH, "ANOTHER_KEY_0123");
        assertEquals(0, post(bridge, "{\"key\":\"h5ToNativeMusicSheetforRepeat\",\"args\":{\"gt\":\"" + other + "\",\"callJs\":\"cbGt\"}}").size());
        assertEquals(0, ShadowPageWebView.takeScripts().size());
        // A null ground truth shows the reader stayed empty after the reset.
        assertEquals(null, Reader.getGroundTruth());
    }

    private static SpecXEvent event(int pitch, float prob) {
        SpecXEvent event = new SpecXEvent();
        // The cast to byte keeps the pitches 60 to 65 used here unchanged.
        event.pitch = (byte) pitch;
        event.prob = prob;
        // Every event shares the same time, so only pitch and probability differ between cases.
        event.time = 64;
        return event;
    }

    @Test
    public void filterAndTrackDropsUnlikelyEventsUnlessModeOne() {
        RecognizeJsInterface bridge = bridge(2);
        List<SpecXEvent> events = new ArrayList<>(Arrays.asList(event(60, 0.3f), event(62, 0.5f), event(64, 0.2f), event(65, 0.9f)));
        // In mode 2 the events with probability 0.3 and 0.2 are removed and those with 0.5 and 0.9
        // stay. So the cut-off lies above 0.3 and at or below 0.5. The list is changed in place
        // and keeps its order.
        bridge.filterAndTrack(events, 2);
        assertEquals(2, events.size());
        assertEquals(62, events.get(0).pitch);
        assertEquals(65, events.get(1).pitch);
        shadowOf(Looper.getMainLooper()).idle();
        // Surviving events make the bridge post a callbackNextTickForRepeat call to the page. The
        // call runs on idle().
        assertTrue(ShadowPageWebView.takeScripts().get(0).startsWith("javascript:callbackNextTickForRepeat("));

        List<SpecXEvent> kept = new ArrayList<>(Arrays.asList(event(60, 0.1f)));
        // Mode 1 keeps even a 0.1 event.
        bridge.filterAndTrack(kept, 1);
        assertEquals(1, kept.size());
        bridge.filterAndTrack(kept, 2);
        // Mode 2 removes the same event, leaving the list empty.
        assertEquals(0, kept.size());
        shadowOf(Looper.getMainLooper()).idle();
        // An empty result sends nothing to the page.
        assertEquals(0, ShadowPageWebView.takeScripts().size());
    }

    @Test
    public void aCallAfterTheWebViewIsGoneIsDropped() {
        // A weak reference to null reads as one whose web view was collected.
        new RecognizeJsInterface(activity, null, 0, 2, null, null).callJs("callbackAppForeground", "");
        // The looper is idled so that a call posted for later would have run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowPageWebView.takeScripts().size());
    }

    @Test
    public void isJsonTakesObjectsAndArraysOnly() {
        RecognizeJsInterface bridge = bridge(2);
        // isJson accepts objects and arrays. It rejects a bare number, malformed text, the empty
        // string and null.
        assertTrue(bridge.isJson("{\"a\":1}"));
        assertTrue(bridge.isJson("[1,2]"));
        assertFalse(bridge.isJson("12"));
        assertFalse(bridge.isJson("{broken"));
        assertFalse(bridge.isJson(""));
        assertFalse(bridge.isJson(null));
    }
}
