/*
 * Checks the recorder's core rules against known input. A 16 kHz sine is fed through WavMicrophone
 * or written to a WAV or raw PCM file, and the ADTS payload or the samples read back are compared
 * sample for sample with what went in. RecordManager is a process-wide instance from getInstance,
 * so tests that change its state (the pitch scale, the computation scheduler) put it back in a
 * finally block. Listener calls are captured as strings such as onFileSaved[path], and the written
 * files are found by parsing those strings.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;

import com.lanlatro.aipeilian.recorder.RecordManager;
import com.lanlatro.aipeilian.recorder.SpecXListener;
import com.lanlatro.aipeilian.recorder.pcm.FilePcmSource;
import com.lanlatro.aipeilian.recorder.pcm.PcmSourceRecorder;
import com.lanlatro.aipeilian.recorder.writer.UploadQueueThread;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The rules recording rests on: segment rotation, the centre-C offset, the replay window, the PCM file sources. */
@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {

    /**
     * Robolectric's application, used as the context and for the cache dir where test files are
     * written.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void segmentedRecordingHandsOnFinishedSegmentsWithoutGaps() throws Exception {
        Harness.start();
        short[] sound = Sound.tone(392, 48000);
        new WavMicrophone(sound, 16000).install();
        // The five-minute rotation timer runs on RxJava's computation scheduler. Swapping in a
        // TestScheduler lets the test fire it with advanceTimeBy instead of waiting.
        TestScheduler timer = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timer);
        List<String> calls = new ArrayList<>();
        RecordManager manager = RecordManager.getInstance(app);
        try {
            // Mode 1 is the segmented session: the file is cut every five minutes and handed on.
            manager.startRecord(0, 1, LessonPage.listener(SpecXListener.class, calls), null, null);
            // 700 ms of sound (about 11200 samples at 16 kHz) is recorded before the cut, so the
            // first segment can pass the 4000-sample check.
            Harness.advance(700);
            timer.advanceTimeBy(5, TimeUnit.MINUTES);
            // Rotation hands the first finished segment to the listener while the session keeps
            // recording.
            assertTrue(LessonPage.awaitCall(calls, "onFileSaved", 1000));
            Harness.advance(500);
            File last = manager.stopRecord();
            manager.release();
            // The last segment, the file stopRecord returns, must be handed on as well, named by
            // its own path.
            assertTrue(LessonPage.awaitCall(calls, "onFileSaved[" + last, 1000));
        } finally {
            // Restores RxJava's schedulers so later tests are not driven by this TestScheduler.
            RxJavaPlugins.reset();
        }
        // substring(12, length - 1) drops the 12-character "onFileSaved[" prefix and the closing
        // bracket, leaving the path. The files stay in call order, so the rotated segment comes
        // first.
        List<File> saved = calls.stream().filter(call -> call.startsWith("onFileSaved[")).map(call -> new File(call.substring(12, call.length() - 1))).collect(Collectors.toList());
        short[] a = Sound.adtsPcm(saved.get(0));
        short[] b = Sound.adtsPcm(saved.get(1));
        assertTrue(a.length >= 4000 && b.length >= 4000);
        // Joining both segments and matching them to the microphone's prefix shows that the cut
        // neither lost nor repeated a sample.
        short[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        assertArrayEquals(Arrays.copyOf(sound, both.length), both);
    }

    @Test
    public void uploadQueueHandsOnTheFilesStillQueuedWhenStopped() throws Exception {
        UploadQueueThread queue = new UploadQueueThread("upload Thread");
        queue.startWorker();
        File segment = new File(app.getCacheDir(), "segment.aac");
        queue.enqueueFile(segment);
        // Its message has passed while no uploader was set, so the file waits in the queue.
        CountDownLatch passed = new CountDownLatch(1);
        // The looper runs messages in order, so once this posted runnable has run, the message
        // sent by enqueueFile has been handled too.
        new Handler(queue.getLooper()).post(passed::countDown);
        assertTrue(passed.await(1, TimeUnit.SECONDS));
        List<String> calls = new ArrayList<>();
        queue.setUploader(LessonPage.listener(SpecXListener.class, calls));
        // Stopping must deliver the file still waiting, exactly once, to the uploader that was set
        // after it was queued.
        queue.stopWorker();
        // join is bounded, so a worker that never ends fails the isAlive check instead of hanging
        // the test.
        queue.join(2000);
        assertFalse(queue.isAlive());
        assertEquals(Arrays.asList("onFileSaved[" + segment + "]"), calls);
    }

    @Test
    public void centreCOffsetScalesTheRecordedSound() throws Exception {
        Harness.start();
        short[] sound = Sound.tone(440, 32000);
        new WavMicrophone(sound, 16000).install();
        RecordManager manager = RecordManager.getInstance(app);
        manager.setScalePitch(2f);
        File out;
        try {
            manager.startRecord(0, 0, LessonPage.listener(SpecXListener.class, new ArrayList<>()), null, null);
            Harness.advance(800);
            out = manager.stopRecord();
            manager.release();
        } finally {
            // The manager is shared across tests, so the scale goes back to 1 even when recording
            // throws.
            manager.setScalePitch(1f);
        }
        // Read at twice the speed: every other sample of the microphone's.
        short[] recorded = Sound.adtsPcm(out);
        assertTrue(recorded.length >= 2000);
        for (int i = 0; i < recorded.length; i++) {
            // Example: recorded[1000] must be within 1 of sound[2000]; the tolerance allows for
            // rounding in the scaling. 32000 input samples cover at most 16000 recorded ones, so
            // sound[2 * i] stays in range.
            assertEquals(sound[2 * i], recorded[i], 1);
        }
    }

    @Test
    public void wavSourceSeeksByTimeAndReplaysUntilItCatchesUp() throws Exception {
        short[] sound = Sound.tone(440, 16000);
        FilePcmSource source = new FilePcmSource(Sound.wav(new File(app.getCacheDir(), "seek.wav"), sound).getPath(), 16000, 1);
        source.start();
        short[] buffer = new short[4000];
        source.read(buffer, 0, 4000);
        source.read(buffer, 0, 4000);
        // Two reads of 4000 samples are 16000 bytes past the 44-byte header.
        assertEquals(44 + 16000, source.getPosition());
        assertFalse(source.isInReplay());
        // 250 ms back is 8000 bytes; what is read again is the sound from there.
        assertEquals(44 + 8000, source.seek(-250));
        assertTrue(source.isInReplay());
        assertEquals(4000, source.read(buffer, 0, 4000));
        assertArrayEquals(Arrays.copyOfRange(sound, 4000, 8000), buffer);
        // Reading from 44 + 8000 to 44 + 16000 brings the source back to where it was before the
        // seek, so replay ends.
        assertFalse(source.isInReplay());
        // 5000 ms back is 160000 bytes, which is before the data starts, so the position stops at
        // the 44-byte header. seekTo below the header stops at the same place.
        assertEquals(44, source.seek(-5000));
        assertEquals(44, source.seekTo(10));
        // 44 + 32000 is the end of the 16000 samples, and a read from there returns 0.
        assertEquals(44 + 32000, source.seekTo(44 + 32000));
        assertEquals(0, source.read(buffer, 0, 4000));
        source.release();
    }

    @Test
    public void wavSourceReadsAtTheBuffersOffsetAndSeeksWholeSamples() throws Exception {
        short[] sound = Sound.tone(440, 16000);
        // The source is told 22050 Hz although the file holds 16 kHz samples. The rate here only
        // decides how many samples a time seek moves.
        FilePcmSource source = new FilePcmSource(Sound.wav(new File(app.getCacheDir(), "offset.wav"), sound).getPath(), 22050, 1);
        source.start();
        short[] buffer = new short[3000];
        assertEquals(1000, source.read(buffer, 0, 1000));
        // The second read fills buffer[1000..2000), so the first 2000 entries are the file's first
        // 2000 samples in order.
        assertEquals(1000, source.read(buffer, 1000, 1000));
        assertArrayEquals(Arrays.copyOf(sound, 2000), Arrays.copyOf(buffer, 2000));
        // 10 ms at 22050 Hz is 220.5 samples: 220 of them.
        assertEquals(44 + 4000 + 440, source.seek(10));
        source.read(buffer, 0, 1000);
        // Seeking from sample 2000 by 220 samples lands on sample 2220.
        assertArrayEquals(Arrays.copyOfRange(sound, 2220, 3220), Arrays.copyOf(buffer, 1000));
        source.release();
    }

    @Test
    public void pcmFileRecorderPlaysAShortLastChunkAndStops() throws Exception {
        File pcm = new File(app.getCacheDir(), "tail.pcm");
        Files.write(pcm.toPath(), Sound.bytes(Sound.tone(440, 500)));
        List<String> calls = new CopyOnWriteArrayList<>();
        // 500 samples are 1000 bytes. Chunks come as 320 samples, so the file gives one full chunk
        // and a short last one of 180 samples.
        PcmSourceRecorder recorder = new PcmSourceRecorder(pcm.getPath(), false, 16000, 640, new PcmSourceRecorder.Listener() {
            @Override
            public void onChunk(PcmSourceRecorder r, short[] buffer) {
                calls.add("chunk " + buffer.length);
            }

            @Override
            public void onStateChanged(int state) {
                calls.add("state " + state);
            }
        });
        recorder.start();
        Harness.advance(200);
        recorder.release();
        // Both chunks arrive with length 320, the short last one included. The state goes to 3
        // (recording) first and to 1 (stopped) once the file runs out.
        assertEquals(Arrays.asList("state 3", "chunk 320", "chunk 320", "state 1"), calls);
    }
}
