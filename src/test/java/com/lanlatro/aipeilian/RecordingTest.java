/*
 * Drives recording end to end: a lesson page started and paused through its bridge, SpecRecorder
 * replaying a WAV or raw PCM file in place of the microphone, the two piano recorders restarted
 * after a pause, and the writer formats the factory builds. Each test feeds a 16 kHz sine whose
 * samples are known and reads the result back. Most results are read through the ADTS payload,
 * which the test encoder leaves as PCM, so the checks can compare samples exactly. The page test
 * finds its output by listing RecordManager's record folder before and after, because the page
 * names the file itself.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioFormat;
import android.os.SystemClock;

import com.lanlatro.aipeilian.e.PracticeListener;
import com.lanlatro.aipeilian.i.RecordView;
import com.lanlatro.aipeilian.i.SpecRecorder;
import com.lanlatro.aipeilian.recorder.PianoAudioRecorder;
import com.lanlatro.aipeilian.recorder.PianoAudioRecorder2;
import com.lanlatro.aipeilian.recorder.RecordDirectory;
import com.lanlatro.aipeilian.recorder.RecordManager;
import com.lanlatro.aipeilian.recorder.writer.AudioRecorder;
import com.lanlatro.aipeilian.recorder.writer.AudioRecorderFactory;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recording from the page, the replay recorders, the writers' formats. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Robolectric's application; the page test grants it RECORD_AUDIO through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pageRecordsTheMicrophoneThroughPauseAndResume() throws Exception {
        short[] sound = Sound.tone(440, 48000);
        new WavMicrophone(sound, 16000).install();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Comparing against this snapshot excludes files already in the folder from earlier tests.
        Set<File> before = recordings();
        LessonPage page = LessonPage.open(2);
        // The start reply must match exactly, message text included.
        assertEquals("{\"success\":true,\"msg\":\"启动录音成功\"}", page.ask("h5ToNativeRecordStart", ""));
        Harness.advance(500);
        assertTrue(page.ask("h5ToNativePauseRecord", "").contains("\"success\":true"));
        Harness.advance(2000);
        assertTrue(page.ask("h5ToNativeResumeRecord", "").contains("\"success\":true"));
        Harness.advance(500);
        assertTrue(page.ask("h5ToNativeRecordEnd", "").contains("\"success\":true"));
        page.close();

        Set<File> made = recordings();
        made.removeAll(before);
        // Pause and resume must keep writing to one file rather than start a second one.
        assertEquals(1, made.size());
        short[] recorded = Sound.adtsPcm(made.iterator().next());
        // Paused time is not recorded: about 1 s of the microphone's sound without a gap, where
        // 3 s would show that the pause was ignored.
        assertTrue("recorded " + recorded.length, recorded.length >= 12000 && recorded.length < 16 * 2000);
        // The recording matches a prefix of the microphone's samples, which shows that resume
        // picked up at the very next sample.
        assertArrayEquals(Arrays.copyOf(sound, recorded.length), recorded);
    }

    @Test
    public void replayRecorderPlaysAWavAsTheMicrophoneUntilPlayEnd() throws Exception {
        Harness.start();
        // With an empty microphone, any sound in the output must have come from the WAV file.
        new WavMicrophone(new short[0], 16000).install();
        short[] sound = Sound.tone(523, 8000);
        File wav = Sound.wav(new File(app.getCacheDir(), "replay.wav"), sound);
        List<String> calls = new ArrayList<>();
        SpecRecorder recorder = new SpecRecorder(app, LessonPage.listener(RecordView.class, calls), 2, null);
        int[] answer = new int[1];
        recorder.prepareRecording(3, wav.getPath(), (code, msg) -> answer[0] = code);
        // awaitCall waits for the view's onFinish, which comes once the file has played out. The
        // callback's answer of 1 is checked afterwards.
        assertTrue(LessonPage.awaitCall(calls, "onFinish", 4000));
        assertEquals(1, answer[0]);
        File out = recorder.stopAndGetFile();
        recorder.onDestroy();
        // Only the first 8000 samples are compared, so the output must start with the whole file.
        assertArrayEquals(sound, Arrays.copyOf(Sound.adtsPcm(out), sound.length));
    }

    @Test
    public void pcmFileSourcePlaysTheFileAsTheMicrophoneInRealTime() throws Exception {
        Harness.start();
        short[] sound = Sound.tone(330, 8000);
        File pcm = new File(app.getCacheDir(), "source.pcm");
        Files.write(pcm.toPath(), Sound.bytes(sound));
        SpecRecorder recorder = new SpecRecorder(app, LessonPage.listener(RecordView.class, new ArrayList<>()), 2, null);
        int[] answer = new int[1];
        recorder.prepareRecording(1, pcm.getPath(), (code, msg) -> answer[0] = code);
        // Waits in 10 ms steps, at most 200 of them (2 s), until prepareRecording answers, so the
        // timed stretch starts only once the source is playing.
        for (int i = 0; i < 200 && answer[0] == 0; i++) {
            Harness.advance(10);
        }
        // elapsed measures the uptime clock across the advance, so the expected sample count
        // follows the time that actually passed.
        long start = SystemClock.uptimeMillis();
        Harness.advance(1500);
        long elapsed = SystemClock.uptimeMillis() - start;
        File out = recorder.stopAndGetFile();
        recorder.onDestroy();
        short[] recorded = Sound.adtsPcm(out);
        // 16 samples a millisecond, give or take a chunk (4000 samples) at either end.
        assertTrue("recorded " + recorded.length + " in " + elapsed + " ms", Math.abs(recorded.length - elapsed * 16) <= 8000);
        for (int i = 0; i < recorded.length; i++) {
            // sound[i % sound.length] expects the 8000-sample file to loop back to its start once
            // it ends.
            assertEquals(sound[i % sound.length], recorded[i]);
        }
    }

    @Test
    public void recordersStartedAgainAfterAPauseRecordAgain() throws Exception {
        Harness.start();
        new WavMicrophone(Sound.tone(440, 48000), 16000).install();
        List<String> calls = new ArrayList<>();
        // The microphone tone is 3 s long, so it does not run out during the 600 ms recorded.
        PianoAudioRecorder2 microphone = new PianoAudioRecorder2.Builder().build(0);
        microphone.setAudioBufListener(LessonPage.listener(PracticeListener.class, calls));
        microphone.startRecorder(app, null, 0, null);
        Harness.advance(300);
        microphone.pauseRecord();
        // Calling startRecorder again on the same object after pauseRecord is the case under test.
        microphone.startRecorder(app, null, 0, null);
        Harness.advance(300);
        // The record loop may still be adding calls from its own thread, so the copy is taken
        // while holding the list's lock.
        synchronized (calls) {
            // The record loop last saw its recorder recording (3), not stopped (1).
            List<String> states = new ArrayList<>(calls);
            // Only onTick calls carry the recorder state, so all other calls are dropped before
            // taking the last one.
            states.removeIf(call -> !call.startsWith("onTick"));
            assertEquals("onTick[3]", states.get(states.size() - 1));
        }
        microphone.destroy();

        // The replay recorder's thread from before the pause ends, not only the new one.
        File pcm = new File(app.getCacheDir(), "again.pcm");
        Files.write(pcm.toPath(), Sound.bytes(Sound.tone(330, 8000)));
        // Threads alive now are excluded, so only threads this replay recorder starts are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PianoAudioRecorder replay = new PianoAudioRecorder.Builder().build();
        replay.startRecorder(app, pcm.getPath(), 0, null);
        Harness.advance(300);
        replay.pauseRecord();
        replay.startRecorder(app, pcm.getPath(), 0, null);
        Harness.advance(300);
        replay.destroy();
        // Every new thread with that exact name must end within 2 s of destroy, whether it came
        // from the first start or from the restart.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().equals("ByteBufferRecord Thread")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void writersProduceFilesThatDecodeToTheirInput() throws Exception {
        Harness.start();
        short[] sound = Sound.tone(440, 16000);
        File dir = new File(app.getCacheDir(), "formats");
        // Each format is written from the same 16000 samples (1 s), in four chunks of 4000, and is
        // read back its own way.
        for (String format : new String[]{"aac", "wav", "pcm", "mp3"}) {
            AudioRecorder writer = AudioRecorderFactory.createRecorder(dir, null, 8000, 16000, AudioFormat.CHANNEL_IN_MONO, format);
            writer.startRecording();
            for (int i = 0; i < 4; i++) {
                writer.writeSamples(Arrays.copyOfRange(sound, i * 4000, i * 4000 + 4000), 4000);
            }
            CountDownLatch done = new CountDownLatch(1);
            // The latch is set before stopRecording so the writer can count it down once the file
            // is finished. The wait is capped at 3 s.
            writer.setCountDownLatch(done);
            File file = writer.stopRecording();
            assertTrue(done.await(3, TimeUnit.SECONDS));
            // The factory names the file with the format as its extension.
            assertTrue(file.getName().endsWith("." + format));
            byte[] bytes = Files.readAllBytes(file.toPath());
            switch (format) {
                case "aac":
                    // ADTS: AAC LC, 16 kHz (index 8), mono; the test encoder passes PCM through.
                    assertEquals(0x60, bytes[2] & 0xFF);
                    assertEquals(0x40, bytes[3] & 0xC0);
                    short[] aac = Sound.adtsPcm(file);
                    // A tail of up to 4000 samples may be missing from the ADTS file, but whatever
                    // is there must match the input from its first sample.
                    assertTrue(aac.length >= 12000);
                    assertArrayEquals(Arrays.copyOf(sound, aac.length), aac);
                    break;
                case "wav":
                    ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                    assertEquals("RIFF", new String(bytes, 0, 4));
                    // The RIFF size counts all bytes after the first 8, and the data size counts
                    // all bytes after the 44-byte header. With 16000 samples these are 32036 and
                    // 32000.
                    assertEquals(bytes.length - 8, header.getInt(4));
                    assertEquals(16000, header.getInt(24));
                    assertEquals("data", new String(bytes, 36, 4));
                    assertEquals(bytes.length - 44, header.getInt(40));
                    assertArrayEquals(sound, Sound.shorts(bytes, 44, bytes.length));
                    break;
                case "pcm":
                    assertArrayEquals(Sound.bytes(sound), bytes);
                    break;
                default:
                    // The MP3 is checked by its measured frequency, within 20 Hz of 440, rather
                    // than by samples, because the encoding is lossy.
                    assertEquals(440, Sound.mp3Hz(file), 20);
            }
        }
        // A stereo recording's ADTS headers say stereo (channel configuration 2), as encoded.
        AudioRecorder stereo = AudioRecorderFactory.createRecorder(dir, null, 8000, 16000, AudioFormat.CHANNEL_IN_STEREO, "aac");
        stereo.startRecording();
        stereo.writeSamples(Arrays.copyOf(sound, 4000), 4000);
        CountDownLatch done = new CountDownLatch(1);
        stereo.setCountDownLatch(done);
        File file = stereo.stopRecording();
        assertTrue(done.await(3, TimeUnit.SECONDS));
        // In byte 3 the top two bits hold the low bits of the channel configuration: 0x40 for mono
        // (1) and 0x80 for stereo (2).
        assertEquals(0x80, Files.readAllBytes(file.toPath())[3] & 0xC0);
    }

    /** The record folder of the context RecordManager keeps (the first one it was given in this process). */
    private Set<File> recordings() throws Exception {
        // appContext is private, so reflection reads it from the singleton. The folder depends on
        // the context RecordManager kept, not on the one passed to getInstance here.
        Field kept = RecordManager.class.getDeclaredField("appContext");
        kept.setAccessible(true);
        File[] files = RecordDirectory.getRecordDir((Context) kept.get(RecordManager.getInstance(app))).listFiles();
        // listFiles gives null when the folder does not exist yet, and that counts as no
        // recordings.
        return files == null ? new HashSet<>() : new HashSet<>(Arrays.asList(files));
    }
}
