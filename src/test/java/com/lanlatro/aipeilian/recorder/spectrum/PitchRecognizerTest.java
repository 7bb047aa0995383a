/*
 * Checks PitchRecognizer's worker on a synthetic signal of 16 silent columns followed by 16
 * columns of a 440 Hz tone, at 512 samples per column. Chunks of 2048 samples are fed only while
 * the worker waits in workerLoop, which is found by reflection on its thread and stack. Each
 * window index that reaches onSpectrum is collected, and the test waits until index 27 arrives.
 * Then a quit latch and the stopped flag end the worker before release, because the next detector
 * shares state with it. Further tests cover a stop that races with the worker's wait, a restart
 * after release, JobExecutor reporting and FloatRingBuffer wrap-around.
 */
package com.lanlatro.aipeilian.recorder.spectrum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlatro.aipeilian.recorder.ModelConfig;
import com.lanlatro.aipeilian.recorder.SpecXConfig;
import com.lanlatro.aipeilian.recorder.SpecXListener;
import com.lanlatro.aipeilian.recorder.jobs.Job;
import com.lanlatro.aipeilian.recorder.jobs.JobExecutor;
import com.lanlatro.aipeilian.recorder.jobs.JobExecutorFactory;
import com.lanlatro.aipeilian.recorder.jobs.OutputListener;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PitchRecognizer's windows over the spectrum columns (one per 512 samples) and its silence skip. */
@RunWith(RobolectricTestRunner.class)
public class PitchRecognizerTest {

    private static List<Long> inferredWindows(SpecXConfig config) throws Exception {
        // One model, so each window is reported once.
        return inferredWindows(new SoundNoteDetector(config, null), 1);
    }

    /** Runs 16 columns of silence then 16 of an A4 tone through a detector with that many models; returns the window indices inferred. */
    private static List<Long> inferredWindows(PitchRecognizer detector, int models) throws Exception {
        List<Long> windows = new ArrayList<>();
        // A dynamic proxy stands in for the listener and records only onSpectrum's first argument,
        // the window index. The list is locked because the worker thread adds to it.
        detector.setListener((SpecXListener) Proxy.newProxyInstance(SpecXListener.class.getClassLoader(), new Class<?>[]{SpecXListener.class}, (proxy, method, args) -> {
            if (method.getName().equals("onSpectrum")) {
                synchronized (windows) {
                    windows.add((Long) args[0]);
                }
            }
            return null;
        }));
        ModelConfig[] configs = new ModelConfig[models];
        // Every slot holds the same small model config, and init must accept all of them.
        Arrays.fill(configs, ModelConfig.create(ByteBuffer.allocateDirect(8), "model", -1, ""));
        assertTrue(detector.init(0, configs));
        detector.start(0);
        // 32 columns of 512 samples. The second half holds a sine of amplitude 12000 at 440 Hz,
        // sampled at 16000.
        short[] samples = new short[32 * 512];
        for (int i = 16 * 512; i < samples.length; i++) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        // Eight chunks of 2048 samples, four columns each. The first is flagged as the start, and
        // each carries its sample offset.
        for (int at = 0; at < samples.length; at += 2048) {
            // The worker clears its queue as it starts: a chunk is fed once the worker waits for one.
            awaitWorker(detector, Thread.State.WAITING);
            detector.feed(Arrays.copyOfRange(samples, at, at + 2048), at == 0, at);
        }
        // Polls every 20 ms for up to 3 s until the last window, 27, has been reported.
        for (int waited = 0; waited < 3000; waited += 20) {
            Thread.sleep(20);
            synchronized (windows) {
                if (!windows.isEmpty() && windows.get(windows.size() - 1) == 27) {
                    break;
                }
            }
        }
        // The worker's exit resets the shared native state, so wait for it before the next detector.
        CountDownLatch quit = new CountDownLatch(1);
        // The latch must be set before the stopped flag so that the worker's exit counts it down.
        detector.setQuitLatch(quit);
        detector.setStopped(true);
        // Fails if the worker has not ended within 3 s.
        assertTrue(quit.await(3, TimeUnit.SECONDS));
        detector.release();
        return windows;
    }

    private static void awaitWorker(PitchRecognizer detector, Thread.State state) throws Exception {
        // Reads the private worker thread by reflection, so this breaks if the field is renamed.
        Field field = PitchRecognizer.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(detector);
        // Polls every 5 ms for up to 3 s.
        for (int waited = 0; waited < 3000; waited += 5) {
            // Waiting in (or for the lock of) lock.wait() right inside workerLoop, not on an inference job.
            if (worker.getState() == state && Arrays.stream(worker.getStackTrace())
                    .filter(frame -> !frame.getClassName().equals("java.lang.Object"))
                    .findFirst().map(frame -> frame.getMethodName().equals("workerLoop")).orElse(false)) {
                return;
            }
            Thread.sleep(5);
        }
        // Raised when the worker never reaches the state inside workerLoop in time.
        throw new AssertionError("the worker does not wait for chunks");
    }

    private static List<Long> from(long first) {
        List<Long> out = new ArrayList<>();
        // Odd window indices from first up to 27. For example, from(23) gives 23, 25, 27.
        for (long i = first; i <= 27; i += 2) {
            out.add(i);
        }
        return out;
    }

    @Test
    public void windowsOfEightColumnsStepByTwoAndSilentOnesAreSkippedWhenSilenceDetectionIsOn() throws Exception {
        // The app's settings: silence detection off, every window is inferred.
        assertEquals(from(3), inferredWindows(new SpecXConfig()));
        // Silence detection on with a -40 dB floor, the only settings changed from the defaults.
        SpecXConfig muting = new SpecXConfig() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public int getMinDb() {
                return -40;
            }
        };
        // Windows of silent columns only (up to column 15) are skipped.
        assertEquals(from(13), inferredWindows(muting));
    }

    @Test
    public void aStopSentAsTheWorkerGoesToWaitEndsTheWorker() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // The worker stops in onSeekRange until go opens, which lets the test take the lock first.
        SoundNoteDetector detector = new SoundNoteDetector(new SpecXConfig(), (SpecXListener) Proxy.newProxyInstance(SpecXListener.class.getClassLoader(), new Class<?>[]{SpecXListener.class}, (proxy, method, args) -> {
            if (method.getName().equals("onSeekRange")) {
                busy.countDown();
                go.await();
            }
            return null;
        }));
        assertTrue(detector.init(0, new ModelConfig[]{ModelConfig.create(ByteBuffer.allocateDirect(8), "model", -1, "")}));
        detector.start(0);
        awaitWorker(detector, Thread.State.WAITING);
        // One silent chunk flagged as the start is enough to reach onSeekRange.
        detector.feed(new short[2048], true, 0);
        assertTrue(busy.await(3, TimeUnit.SECONDS));
        CountDownLatch quit = new CountDownLatch(1);
        detector.setQuitLatch(quit);
        Field lock = PitchRecognizer.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // Holding the detector's lock makes the worker block on it when it comes back to wait in
        // workerLoop.
        synchronized (lock.get(detector)) {
            go.countDown();
            // The worker has fed its chunk, found the flag unset and comes to wait for the next one.
            awaitWorker(detector, Thread.State.BLOCKED);
            // The stop is set while the worker is blocked, so it has to notice the flag after
            // taking the lock instead of waiting forever.
            detector.setStopped(true);
        }
        assertTrue(quit.await(3, TimeUnit.SECONDS));
        detector.release();
    }

    @Test
    public void aReleasedDetectorStartedAgainRunsItsModelsAgain() throws Exception {
        List<Long> twice = new ArrayList<>();
        for (long window : from(3)) {
            // With two models, each window is reported twice in a row.
            twice.addAll(Arrays.asList(window, window));
        }
        SoundNoteDetector detector = new SoundNoteDetector(new SpecXConfig(), null);
        // The same detector is run twice; after release and a fresh init and start, the same
        // windows come again.
        assertEquals(twice, inferredWindows(detector, 2));
        assertEquals(twice, inferredWindows(detector, 2));
    }

    @Test
    public void theRxExecutorWaitsForItsJobsAndReportsOnce() {
        // The test reads the JobExecutor as one that runs two jobs.
        JobExecutor<float[][]> executor = JobExecutorFactory.create(0, 2);
        List<Integer> reports = new ArrayList<>();
        // The report callback records how many results each run gave.
        executor.execute(0, null, (acc, total, results) -> reports.add(results.size()), Schedulers.io(), job(false), job(false));
        // A failing job gives its input as its output; the run is still reported once.
        executor.execute(0, null, (acc, total, results) -> reports.add(results.size()), null, job(false), job(true));
        // Both runs have reported by the time execute returns, two results each, once per run.
        assertEquals(Arrays.asList(2, 2), reports);
    }

    /** A job of 20 ms, failing at its end or giving its output. */
    private static Job<float[][]> job(boolean fails) {
        return new Job<float[][]>() {
            // The run time the job declares matches its 20 ms sleep.
            public long getRunTime() {
                return 20;
            }

            public void run(int index, OutputListener<float[][]> listener) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // A failure comes only after the sleep, so the job has used its time before
                // throwing.
                if (fails) {
                    throw new IllegalStateException("job failed");
                }
                // An output of one frame of 88 values.
                listener.onOutput(index, new float[1][88], 20);
            }

            public float[][] getOutput() {
                return new float[1][88];
            }
        };
    }

    @Test
    public void theMelBufferKeepsWhatFillsItsRoomAfterARead() {
        // A ring of room 8. Six are written and two are read, which leaves 3 to 6 from index 2.
        FloatRingBuffer ring = new FloatRingBuffer(8);
        ring.write(new float[]{1, 2, 3, 4, 5, 6}, 0, 6);
        ring.read(new float[2], 0, 2, false);
        // Four stored from index 2, four more fill the room up to it.
        ring.write(new float[]{7, 8, 9, 10}, 0, 4);
        float[] out = new float[8];
        // A full read returns all 8 values in write order across the wrap.
        assertEquals(8, ring.read(out, 0, 8, false));
        assertArrayEquals(new float[]{3, 4, 5, 6, 7, 8, 9, 10}, out, 0f);
    }
}
