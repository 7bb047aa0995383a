/*
 * Checks how the lesson page chooses between microphone and MIDI keyboard input, and how keyboard
 * notes reach it. Keyboards are attached over USB or through the MIDI service before the page
 * opens, and the page's ask and await calls return its answers. The stored mode lives in AppPrefs
 * under last_use_receive_mode, which closePage clears along with both keyboards. Recordings start
 * with an empty WavMicrophone, so only the keyboard can produce callbackNextTickForRepeat. The
 * Bluetooth test replaces RxJava's computation scheduler with a TestScheduler and counts the
 * scan's log lines to see when polling runs and when it stops.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lanlatro.aipeilian.bean.ReceiveModeBean;
import com.lanlatro.aipeilian.stand_in.MidiServiceKeyboard;
import com.lanlatro.aipeilian.stand_in.UsbMidiKeyboard;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.common.AppPrefs;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The page's receive modes and notes from a MIDI keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveModeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private LessonPage page;

    @Before
    public void start() throws Exception {
        Harness.start();
    }

    @After
    public void closePage() {
        // page stays null when a test failed before opening one, or when the Bluetooth test has
        // already closed it itself.
        if (page != null) {
            page.close();
        }
        UsbMidiKeyboard.detach(app);
        MidiServiceKeyboard.detach();
        // Clears the stored mode so that the next test does not read this one's choice.
        AppPrefs.getInstance().putObject("last_use_receive_mode", null);
    }

    @Test
    public void getReceiveModeAnswersTheStoredMode() throws Exception {
        // A stored ReceiveModeBean with mode 1 is answered as {"mode":1}.
        AppPrefs.getInstance().putObject("last_use_receive_mode", new ReceiveModeBean(1, null));
        page = LessonPage.open(2);
        assertEquals("{\"mode\":1}", page.ask("getReceiveMode", ""));
    }

    @Test
    public void keyboardModeAnswersSuccessAndThePageHearsOfTheCable() throws Exception {
        UsbMidiKeyboard.attach(app, true);
        page = LessonPage.open(2);
        // Opening the page with a keyboard already attached reports the cable to the page within
        // 1000 ms; the answers use unquoted keys, as shown.
        assertEquals("{status:true}", page.await("callbackDatalineStatus", 1000));
        assertEquals("{status:true, mode:1}", page.ask("h5ToNativeReceiveMode", ",\"mode\":1"));
    }

    @Test
    public void evaluateScoreAnswersTheCableStatus() throws Exception {
        UsbMidiKeyboard.attach(app, true);
        page = LessonPage.open(2);
        assertEquals("{status:true}", page.ask("h5ToNativeEvaluateScore", ""));
        // Unplugged before the reader starts, 300 ms after the grant.
        UsbMidiKeyboard.detach(app);
        // 400 ms passes the 300 ms point after the grant, so the reader sees the cable gone.
        Harness.advance(400);
        assertEquals("{status:false}", page.ask("h5ToNativeEvaluateScore", ""));
    }

    @Test
    public void keyboardNotesDuringARecordingReachThePage() throws Exception {
        UsbMidiKeyboard.attach(app, true);
        page = startRecording();
        // Bytes per the MIDI standard: note-on (0x90), key 60, velocity 100. The page gets the
        // note as [[60,0]].
        UsbMidiKeyboard.play(new byte[]{(byte) 0x90, 60, 100});
        assertEquals("{\"notes\":[[60,0]]}", page.await("callbackNextTickForRepeat", 1000));
    }

    @Test
    public void keyboardNotesFromTheMidiServiceReachThePage() throws Exception {
        MidiServiceKeyboard.attach(app);
        page = startRecording();
        MidiServiceKeyboard.play(new byte[]{(byte) 0x90, 64, 100});
        assertEquals("{\"notes\":[[64,0]]}", page.await("callbackNextTickForRepeat", 1000));
    }

    @Test
    public void keyboardModeFailsWithoutAKeyboard() throws Exception {
        // The device reports USB host support but has no keyboard attached, so mode 1 is refused
        // while the answer still names mode 1.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        page = LessonPage.open(2);
        assertEquals("{status:false, mode:1}", page.ask("h5ToNativeReceiveMode", ",\"mode\":1"));
    }

    @Test
    public void modeZeroReturnsToTheMicrophone() throws Exception {
        UsbMidiKeyboard.attach(app, true);
        page = LessonPage.open(2);
        assertEquals("{status:true, mode:1}", page.ask("h5ToNativeReceiveMode", ",\"mode\":1"));
        assertEquals("{status:true, mode:0}", page.ask("h5ToNativeReceiveMode", ",\"mode\":0"));
        assertEquals("{\"mode\":0}", page.ask("getReceiveMode", ""));
        // Records after switching back to the microphone, so the keyboard note below must produce
        // no callback within 500 ms.
        record(page);
        UsbMidiKeyboard.play(new byte[]{(byte) 0x90, 60, 100});
        assertNull(page.await("callbackNextTickForRepeat", 500));
    }

    @Test
    public void bluetoothReceivePollsUntilEnded() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Every computation scheduler request returns the TestScheduler, so polling timers move
        // only through advanceTimeBy or triggerActions.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            page = LessonPage.open(2);
            page.post("h5ToNativeReceiveBluetoothStart", "{}");
            // Lets the main looper handle the post before the Rx clock is moved.
            Harness.advance(100);
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
            assertEquals(3, polls());
            page.post("h5ToNativeReceiveBluetoothEnd", "{}");
            Harness.advance(100);
            clock.advanceTimeBy(20, TimeUnit.SECONDS);
            // After the end message, 20 more seconds add no scan, so the count stays at three.
            assertEquals(3, polls());
            // Started again, the polling ends when the page closes.
            page.post("h5ToNativeReceiveBluetoothStart", "{}");
            Harness.advance(100);
            // triggerActions runs what is due at the current clock time without moving it, which
            // gives the one new scan.
            clock.triggerActions();
            assertEquals(4, polls());
            page.close();
            page = null;
            clock.advanceTimeBy(20, TimeUnit.SECONDS);
            assertEquals(4, polls());
        } finally {
            // Resets in finally, so later tests get the normal schedulers even if an assertion
            // fails.
            RxJavaPlugins.reset();
        }
    }

    private static long polls() {
        // Counts the log lines whose message is exactly the scan text, one per poll.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.equals("ble scan getBleDeviceList")).count();
    }

    /** A lesson page in keyboard mode with a recording started. */
    private static LessonPage startRecording() throws Exception {
        LessonPage page = LessonPage.open(2);
        assertEquals("{status:true, mode:1}", page.ask("h5ToNativeReceiveMode", ",\"mode\":1"));
        record(page);
        return page;
    }

    private static void record(LessonPage page) {
        // A microphone with no samples, so recording can start without giving the recognizer any
        // sound.
        new WavMicrophone(new short[0], 16000).install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(page.ask("h5ToNativeRecordStart", "").contains("\"success\":true"));
    }
}
