/*
 * Drives a RecordSession with raw three-byte MIDI messages and reads what it sends to the lesson
 * page. The page is a listener that records each call as a string, and the sent helper picks out
 * the calls to one script function. In lesson mode 2, presses are paired with releases into a JSON
 * track, and the page is told once per release. In lesson mode 1, only note-ons within the piano
 * range are matched. Each session must be prepared and answer code 1 before notes are fed.
 */
package com.lanlatro.aipeilian.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanlatro.aipeilian.Harness;
import com.lanlatro.aipeilian.LessonPage;
import com.lanlatro.aipeilian.recorder.WebRecorderBridge;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Keyboard notes in a recording session: press/release pairing, and the reading lesson's filter. */
@RunWith(RobolectricTestRunner.class)
public class RecordSessionTest {

    /**
     * Robolectric's application, which serves as the session's context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every call that the session makes on its page listener, in order, as text such as
     * "evaluateScript[name...".
     */
    private final List<String> page = new ArrayList<>();

    @Test
    public void pressesAreTrackedAndReleasesMakeTheTrackJson() throws Exception {
        RecordSession session = start(2);
        // Status 0x90 is a note-on. Pitch 60 with velocity 100 is the first press, so it starts
        // the clock at 0.
        play(session, 0x90, 60, 100);
        Harness.advance(100);
        play(session, 0x90, 64, 100);
        // Status 0x80 releases pitch 60 about 100 after its press.
        play(session, 0x80, 60, 0);
        Harness.advance(100);
        // A note-on with velocity 0 counts as the release of 64.
        play(session, 0x90, 64, 0);
        String midiJson = session.getTrackJson();
        session.onDestroy();
        // Two releases give two notices to the page.
        assertEquals(2, sent("callbackNextTickForRepeat").size());
        JSONArray tracks = new JSONArray(midiJson);
        assertEquals(2, tracks.length());
        // [pitch, press time in 32 ms steps, held ms]; the first press starts the clock.
        assertEquals(60, tracks.getJSONArray(0).getInt(0));
        assertEquals(0, tracks.getJSONArray(0).getInt(1));
        assertTrue(tracks.getJSONArray(0).getLong(2) >= 100);
        assertEquals(64, tracks.getJSONArray(1).getInt(0));
        // Pitch 64 is pressed about 100 after the first press: 100 / 32 = 3.1, so its step is at
        // least 3.
        assertTrue(tracks.getJSONArray(1).getInt(1) >= 3);
        assertTrue(tracks.getJSONArray(1).getLong(2) >= 100);
    }

    @Test
    public void readingLessonMatchesNoteOnsOfThePianoOnly() throws Exception {
        RecordSession session = start(1);
        // The note-off and the velocity-0 note-on are not note-ons, so neither is matched.
        play(session, 0x80, 60, 0);
        play(session, 0x90, 60, 0);
        // Pitch 20 is one below the lowest piano key (21), so it is dropped.
        play(session, 0x90, 20, 100);
        play(session, 0x90, 21, 100);
        // 0x9F is a note-on on the last channel, and 108 is the top piano key, so it is matched.
        play(session, 0x9F, 108, 100);
        session.onDestroy();
        List<String> matched = sent("callbackPitchMatchResult");
        // Only 21 and 108 reach the page, one result each.
        assertEquals(2, matched.size());
        assertTrue(matched.get(0), matched.get(0).contains("\"pitches\":[21],\"ends\":[0]"));
        assertTrue(matched.get(1), matched.get(1).contains("\"pitches\":[108]"));
    }

    private RecordSession start(int lessonMode) throws Exception {
        Harness.start();
        // A microphone with no samples at 16000, so preparing can succeed with no audio at all.
        new WavMicrophone(new short[0], 16000).install();
        RecordSession session = new RecordSession(app, LessonPage.listener(WebRecorderBridge.class, page), lessonMode);
        int[] answer = new int[1];
        // The answer code is written from the callback, and 1 is the success the start check
        // expects.
        session.prepareRecording(0, null, (code, msg) -> answer[0] = code);
        // Gives the asynchronous preparation time to answer before the code is checked.
        Harness.advance(300);
        assertEquals(1, answer[0]);
        return session;
    }

    private static void play(RecordSession session, int status, int pitch, int velocity) {
        // Offset 0, count 3 and timestamp 0: one whole message per call.
        session.onMidiData(new byte[]{(byte) status, (byte) pitch, (byte) velocity}, 0, 3, 0);
    }

    private List<String> sent(String function) {
        // The page call names its function right after "evaluateScript[", so a prefix match finds
        // every call to it.
        return page.stream().filter(call -> call.startsWith("evaluateScript[" + function)).collect(Collectors.toList());
    }
}
