/*
 * Plays a WAV of E4 then G4 into the microphone while a lesson page records against a two-note
 * score, and checks what reaches the page. startWithScore opens the page, reads the bridge's
 * cipher key after a first empty sheet message, posts the AES-encrypted score and starts
 * recording. endRecording stops the recording and then feeds a late G4 straight into the bridge,
 * to show that no pitch callback follows the end. With musicType 2 the score is followed tick by
 * tick through callbackNextTickForRepeat and the encrypted getRecordUrl answer; with musicType 1
 * the matched pitches come back through callbackPitchMatchResult.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.crypto.AesCipher;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** While recording, the microphone's notes go through PitchRecognizer/SoundNoteDetector to the page. */
@RunWith(RobolectricTestRunner.class)
public class NoteEventsTest {

    /** The page's score: E4 at tick 0, G4 at tick 480 (the page's field names). */
    private static final String SCORE = "{\"raw_correct\":[{\"tick\":0,\"notes\":[{\"absolutePitch\":64,\"type\":\"pitch\"}]},"
            + "{\"tick\":480,\"notes\":[{\"absolutePitch\":67,\"type\":\"pitch\"}]}]}";

    /**
     * Assigned in startWithScore and closed in tearDown, so every test has to open it.
     */
    private LessonPage page;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Pitch:ms pairs give a short lead-in, then 64 and 67, the same pitches as the score's two
        // entries, written as a WAV and installed as the microphone input.
        WavMicrophone.fromWav(Harness.writeTones(new File(RuntimeEnvironment.getApplication().getFilesDir(), "e4.wav"), "0:200,64:700,67:2000")).install();
    }

    @After
    public void tearDown() {
        page.close();
    }

    /** Opens the page, posts the score (the bridge takes its key with the first sheet message) and starts recording; returns the key. */
    private String startWithScore(int musicType) throws Exception {
        page = LessonPage.open(musicType);
        page.post("h5ToNativeMusicSheetforRepeat", "\"\"");
        // Lets the empty sheet message be handled, so getCipherKey returns the key taken with it.
        Harness.advance(100);
        String key = page.bridge.getCipherKey();
        // The score travels AES-encrypted with that key in the "gt" field.
        page.post("h5ToNativeMusicSheetforRepeat", "{\"callJs\":\"cbSheet\",\"gt\":\"" + AesCipher.encrypt(SCORE, key) + "\"}");
        page.post("h5ToNativeRecordStart", "{\"callJs\":\"cbStart\"}");
        assertTrue(page.awaitScript("cbStart", 5000).contains("\"success\":true"));
        return key;
    }

    /** Ends the recording while G4 still sounds; no pitch callback follows, not even for a note the recognizer was still passing on. */
    private void endRecording(int musicType) {
        page.post("h5ToNativeRecordEnd", "{\"callJs\":\"cbEnd\"}");
        assertNotNull(page.awaitScript("cbEnd", 2000));
        // A confident G4 event that arrives only after the recording has ended.
        SpecXEvent late = new SpecXEvent();
        late.pitch = 67;
        late.prob = 0.9f;
        float[][] frame = new float[1][88];
        // The 88 columns are indexed by pitch minus 21, so MIDI 67 sets column 46.
        frame[0][67 - 21] = 0.9f;
        // Each musicType goes through its own entry point: onPitchMatched for type 1,
        // filterAndTrack otherwise.
        if (musicType == 1) {
            page.bridge.onPitchMatched(99, frame, 0, 0, 0, 0, 1);
        } else {
            page.bridge.filterAndTrack(new ArrayList<>(List.of(late)), musicType);
        }
        // Gives 800 ms for any late callback to appear; any pitch callback among the page's
        // scripts fails the test.
        Harness.advance(800);
        for (String script : page.scripts()) {
            assertTrue(script, !script.contains("callbackNextTick") && !script.contains("callbackPitchMatchResult"));
        }
    }

    @Test
    public void playedNotesFollowTheScoreOnThePageAndReachTheRecordAnswer() throws Exception {
        String key = startWithScore(2);
        String first = page.awaitScript("callbackNextTickForRepeat", "[64,", 3000);
        // After the E4 the tracker has moved either to index 1 at tick 480, or straight to index 2
        // when both notes arrived in one answer.
        assertTrue(first, first.contains("\"index\":1,\"tick\":480") || first.contains("\"index\":2"));
        // When the first answer lacks 67, the test waits for the one at index 2, past the score's
        // two entries, which must carry the G4.
        String done = first.contains("[67,") ? first : page.awaitScript("callbackNextTickForRepeat", "\"index\":2,\"tick\":-1", 2000);
        assertTrue(done, done.contains("[67,"));
        endRecording(2);

        page.post("getRecordUrl", "{\"callJs\":\"cbUrl\",\"trackStatus\":0}");
        String answer = page.awaitScript("cbUrl", 5000);
        // Strips "javascript:cbUrl(" and the closing parenthesis, then decrypts the argument with
        // the bridge's key.
        String json = AesCipher.decrypt(answer.substring("javascript:cbUrl(".length(), answer.length() - 1), key);
        // The regex requires tickGroup to open with a pair of integers.
        assertTrue(json, json.contains("\"success\":true") && json.contains("\"midiJson\":") && json.matches(".*\"tickGroup\":\\[\\[\\d+,\\d+].*"));
    }

    @Test
    public void inALessonPlayedPitchesAreMatchedWithTheScore() throws Exception {
        startWithScore(1);
        // Each score note has to be reported as matched and complete, E4 first and then G4.
        assertNotNull(page.awaitScript("callbackPitchMatchResult", "\"matched\":[64],\"complete\":true", 3000));
        assertNotNull(page.awaitScript("callbackPitchMatchResult", "\"matched\":[67],\"complete\":true", 2000));
        endRecording(1);
    }
}
