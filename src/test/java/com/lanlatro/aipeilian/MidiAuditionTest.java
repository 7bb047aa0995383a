/*
 * Opens the lesson page through MainActivity as LessonPageTest does, without musicType or token.
 * It waits until the newest synth has a sound font, then posts bridge messages and checks what the
 * synth played and what the page was told, and when. openPage notes how many synth events came
 * before the test and sets t0. run() moves the clock in 10 ms steps and stamps each new synth
 * event and page call with its ms since t0. expect() then matches a timeline against those stamps.
 * quiet() stops the metronome, resets the shared MidiPlayer and its speed, and destroys the page.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import com.lanlatro.aipeilian.midi_support.MidiPlayer;
import com.lanlatro.aipeilian.stand_in.ShadowFluidSynth;
import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.X5WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The page's score audition, pre-beat, metronome and MIDI notes reach the synthesizer
 * (FluidSynth stand-in) through MainActivity → X5WebViewActivity → RecognizeJsInterface →
 * RecognizeDelegate → MidiPlayer, on the times the score gives.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiAuditionTest {

    private ActivityController<X5WebViewActivity> page;
    private RecognizeJsInterface bridge;
    private ShadowFluidSynth synth;
    /**
     * Synth events that came before the test, so assertions can look only at the test's own.
     */
    private int synthFrom;
    /**
     * Index of the next synth event run() has not yet stamped.
     */
    private int synthSeen;
    private long t0;
    /** "ms label" of each synth event and page call since the test's start. */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void openPage() throws Exception {
        Harness.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("classUrl", "file:///android_asset/index.html");
        args.put("musicId", "m1");
        args.put("userId", 7);
        Harness.dart(main, "goNativePage", args);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        this.page = Robolectric.buildActivity(X5WebViewActivity.class, page).setup();
        bridge = (RecognizeJsInterface) ShadowPageWebView.pageObject("APPWebViewJavascriptBridge");
        // Polls for up to 300 × 10 ms = 3 s until the sound font has loaded.
        for (int i = 0; i < 300 && !ready(); i++) {
            Harness.advance(10);
        }
        assertTrue("sound font loaded", ready());
        synth = ShadowFluidSynth.latest();
        synthFrom = synth.getEvents().size();
        synthSeen = synthFrom;
        // Drops calls queued while loading, so seen holds only the test's own calls.
        ShadowPageWebView.takeScripts();
        t0 = SystemClock.uptimeMillis();
    }

    @After
    public void quiet() {
        if (synth != null) {
            // MidiPlayer.getInstance returns one player for every test, so its metronome, schedule
            // and speed are put back. This is skipped if openPage failed before synth was set.
            MidiPlayer.getInstance().stopMetronome();
            MidiPlayer.getInstance().reset();
            MidiPlayer.getInstance().setSpeed(1f);
        }
        // A page left open would still hear the app's events in later tests.
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    @Test
    public void scoreInTwoTemposPlaysItsNotesInOrderAndEnds() {
        // Measure 1 at 480 bpm (a quarter = 125 ms), measure 2 at 240 from its second group on.
        post("h5ToNativePlayMidiWithParams", score(4, "{\"measureId\":1,\"tempo\":480},{\"measureId\":2,\"tempo\":240}",
                tick(0, 60, 1), tick(480, 62, 1), tick(960, 64, 2), tick(1440, 65, 2)));
        // The first and last notes turn off 100 ms after they start, as their duration gives. The
        // final callbackPlayMidiNextTick("-1") marks the end; expect checks only the listed items,
        // so the offs of the middle notes are not asserted.
        run(1100);
        expect("0 on 1 60 100", "0 callbackPlayMidiNextTick(\"0\")", "100 off 1 60", "125 on 1 62 100",
                "125 callbackPlayMidiNextTick(\"480\")", "250 on 1 64 100", "250 callbackPlayMidiNextTick(\"960\")",
                "750 on 1 65 100", "750 callbackPlayMidiNextTick(\"1440\")", "850 off 1 65", "850 callbackPlayMidiNextTick(\"-1\")");
    }

    @Test
    public void pauseKeepsThePlaceResumeGoesOnStopStartsOver() {
        post("h5ToNativePlayMidiWithParams", score(4, "{\"measureId\":1,\"tempo\":480}",
                tick(0, 60, 1), tick(480, 62, 1), tick(960, 64, 1), tick(1440, 65, 1)));
        run(180);
        post("h5ToNativePauseMidi", "{}");
        run(300);
        post("h5ToNativeResumeMidi", "{}");
        run(60);
        post("h5ToNativeStopMidi", "{}");
        run(300);
        post("h5ToNativeResumeMidi", "{}");
        run(60);
        // Offs are dropped, so the test compares which notes sounded with the two allOff events
        // that both pause and stop send. Resume after a pause goes on with 64, and resume after a
        // stop starts again at 60.
        List<String> played = new ArrayList<>();
        for (String event : synth.getEvents().subList(synthFrom, synth.getEvents().size())) {
            if (!event.startsWith("off")) {
                played.add(event);
            }
        }
        assertEquals(List.of("on 1 60 100", "on 1 62 100", "allOff 1", "allOff 9", "on 1 64 100", "allOff 1", "allOff 9", "on 1 60 100"), played);
    }

    @Test
    public void tempoUpdateStretchesTheSchedule() {
        // currentTempo 120 over originTempo 240 halves the speed. Posted at 200 ms, the first note
        // sounds then, and the second sounds 250 ms later, twice the 125 ms quarter of 480 bpm.
        post("h5ToNativeUpdatePlayMidiTempo", "{\"currentTempo\":120,\"originTempo\":240}");
        run(200);
        post("h5ToNativePlayMidiWithParams", score(4, "{\"measureId\":1,\"tempo\":480}", tick(0, 60, 1), tick(480, 62, 1)));
        run(480);
        expect("200 on 1 60 100", "450 on 1 62 100");
    }

    @Test
    public void ticksCountInTheMeasuresBeatUnit() {
        // In 3/8 the beat is an eighth: a quarter (480 ticks) lasts two beats, 250 ms at 480 bpm.
        post("h5ToNativePlayMidiWithParams", score(8, "{\"measureId\":1,\"tempo\":480}", tick(0, 60, 1), tick(480, 62, 1)));
        run(300);
        expect("0 on 1 60 100", "250 on 1 62 100");
    }

    @Test
    public void preBeatCuesEachBeatAndTellsThePage() {
        // Each audio value sounds on channel 6 with velocity 100, 480 ms apart. The page is told
        // each index, and -1 in place of the last index.
        post("h5ToNativePlayPreBeat", "{\"task\":[{\"audio\":76},{\"audio\":77},{\"audio\":77}]}");
        run(1000);
        expect("0 on 6 76 100", "0 callbackPreBeatNextIndex(\"0\")", "480 on 6 77 100", "480 callbackPreBeatNextIndex(\"1\")",
                "960 on 6 77 100", "960 callbackPreBeatNextIndex(\"-1\")");
    }

    @Test
    public void metronomeBeatsAtItsTempoUntilStopped() {
        // Tempo 600 gives a beat every 100 ms at gain 80: 0, 100 and 200. The update at 250 gives
        // tempo 300, every 200 ms at gain 90: 300 and 500.
        post("h5ToNativeMetronomeStart", "{\"gain\":80,\"tempo\":600}");
        run(250);
        post("h5ToNativeMetronomeUpdate", "{\"gain\":90,\"tempo\":300}");
        run(300);
        post("h5ToNativeMetronomeStop", "{}");
        run(300);
        expect("0 on 9 75 80", "100 on 9 75 80", "200 on 9 75 80", "300 on 9 75 90", "500 on 9 75 90");
        // Exactly five events, so no beat came after the stop at about 550.
        assertEquals(5, synth.getEvents().size() - synthFrom);
    }

    @Test
    public void aClosedPagesMetronomeStopsAndTheNextPageMayUseThePlayerBeforeItsSoundFontLoads() {
        post("h5ToNativeMetronomeStart", "{\"gain\":80,\"tempo\":600}");
        run(150);
        // The page closes with the metronome on and the next one opens, as their RecognizeDelegates
        // do; it stops the audition and starts the metronome at once.
        MidiPlayer player = MidiPlayer.getInstance();
        // Acts out the next page: release, init, reset and startMetronome are called before its
        // sound font has loaded.
        player.release();
        player.init(RuntimeEnvironment.getApplication());
        player.reset();
        player.startMetronome(90, 600);
        for (int i = 0; i < 300 && !ready(); i++) {
            Harness.advance(10);
        }
        ShadowFluidSynth next = ShadowFluidSynth.latest();
        Harness.advance(350);
        player.stopMetronome();
        Harness.advance(100);
        // Reads the events right after the stop and compares them with a read 300 ms later.
        List<String> beats = next.getEvents();
        Harness.advance(300);
        // One beat every 100 ms, from one metronome.
        assertTrue(beats.toString(), beats.size() >= 2 && beats.size() <= 4 && beats.stream().allMatch("on 9 75 90"::equals));
        assertEquals(beats, next.getEvents());
    }

    @Test
    public void aPageLeftWhileItsSoundFontLoadsLeavesTheNextPageItsSound() {
        MidiPlayer player = MidiPlayer.getInstance();
        // Lets go of the player from openPage, then inits and releases at once, as a page left
        // early would.
        player.release();
        // A page opens and is left before its sound font has loaded; the load may end after that.
        player.init(RuntimeEnvironment.getApplication());
        player.release();
        // Waits up to 500 ms for a synth other than the one from openPage to appear.
        for (int i = 0; i < 50 && ShadowFluidSynth.latest() == synth; i++) {
            Harness.advance(10);
        }
        player.init(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 300 && !ready(); i++) {
            Harness.advance(10);
        }
        player.startMetronome(90, 600);
        Harness.advance(250);
        player.stopMetronome();
        List<String> beats = ShadowFluidSynth.latest().getEvents();
        // After 250 ms at tempo 600, at least two beats at gain 90 reach the newest synth.
        assertTrue(beats.toString(), beats.size() >= 2 && beats.stream().allMatch("on 9 75 90"::equals));
    }

    @Test
    public void pageNotesReachTheSynthesizer() {
        // MIDI status 145 is 0x91, note on for channel index 1, and 129 is 0x81, the note off. The
        // off's data2 of 64 does not show in the event.
        post("h5ToNativeMIDISend", "{\"status\":145,\"data1\":72,\"data2\":90}");
        run(30);
        post("h5ToNativeMIDISend", "{\"status\":129,\"data1\":72,\"data2\":64}");
        run(30);
        assertEquals(List.of("on 1 72 90", "off 1 72"), synth.getEvents().subList(synthFrom, synth.getEvents().size()));
    }

    private static boolean ready() {
        // Ready means the newest synth exists, is not destroyed and holds at least one sound font.
        ShadowFluidSynth latest = ShadowFluidSynth.latest();
        return latest != null && !latest.isDestroyed() && !latest.getSoundFonts().isEmpty();
    }

    private static String score(int beatType, String tempos, String... ticks) {
        // Two measures of 3 beats, each with the given beat type, so score(8, ...) gives 3/8 with
        // the tempos and ticks as passed.
        return "{\"tempos\":[" + tempos + "],\"times\":[{\"measureId\":1,\"beats\":3,\"beatType\":" + beatType
                + "},{\"measureId\":2,\"beats\":3,\"beatType\":" + beatType + "}],\"ticks\":[" + String.join(",", ticks) + "]}";
    }

    private static String tick(int tick, int pitch, int measure) {
        // One pitch note at the given tick, lasting 100, in the given measure.
        return "{\"tick\":" + tick + ",\"notes\":[{\"type\":\"pitch\",\"pitch\":" + pitch
                + ",\"duration\":100,\"score\":{\"measureId\":" + measure + "}}]}";
    }

    private void post(String key, String args) {
        bridge.postMessage("{\"key\":\"" + key + "\",\"args\":" + args + "}");
    }

    /** Lets ms pass in 10 ms steps, noting when each synth event and page call is seen. */
    private void run(long ms) {
        // Stamps are taken after each 10 ms step, so an event is stamped up to one step after it
        // happened. The "javascript:" prefix is cut so labels read like
        // callbackPlayMidiNextTick("0").
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            Harness.advance(10);
            long at = SystemClock.uptimeMillis() - t0;
            for (String js : ShadowPageWebView.takeScripts()) {
                seen.add(at + " " + js.replace("javascript:", ""));
            }
            List<String> events = synth.getEvents();
            for (; synthSeen < events.size(); synthSeen++) {
                seen.add(at + " " + events.get(synthSeen));
            }
        }
    }

    /** Each "ms label" is seen (each sighting used once) at ms or up to 60 ms later: the step and the hop to the page. */
    private void expect(String... timeline) {
        List<String> left = new ArrayList<>(seen);
        for (String item : timeline) {
            // The label is everything after the first space; the number before it is the expected
            // ms.
            String label = item.substring(item.indexOf(' ') + 1);
            String found = null;
            // Takes the first sighting with the same label that is still unused, whatever its
            // time. Repeated labels such as "on 9 75 80" are therefore matched in the order they
            // were seen.
            for (String s : left) {
                if (s.substring(s.indexOf(' ') + 1).equals(label)) {
                    found = s;
                    break;
                }
            }
            assertNotNull(item + " in " + seen, found);
            left.remove(found);
            // A sighting may be 0 to 60 ms late. "125 on 1 62 100" seen at 130 passes; seen at 120
            // it fails.
            long late = Long.parseLong(found.split(" ")[0]) - Long.parseLong(item.split(" ")[0]);
            assertTrue(item + " seen as " + found + " in " + seen, late >= 0 && late <= 60);
        }
    }
}
