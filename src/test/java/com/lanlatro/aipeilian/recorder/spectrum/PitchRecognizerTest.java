package com.lanlatro.aipeilian.recorder.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlatro.aipeilian.recorder.ModelConfig;
import com.lanlatro.aipeilian.recorder.SpecXConfig;
import com.lanlatro.aipeilian.recorder.SpecXListener;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PitchRecognizer's windows over the spectrum columns (one per 512 samples) and its silence skip. */
@RunWith(RobolectricTestRunner.class)
public class PitchRecognizerTest {

    /** Runs 16 columns of silence then 16 of an A4 tone through a detector; returns the window indices inferred. */
    private static List<Long> inferredWindows(SpecXConfig config) throws Exception {
        List<Long> windows = new ArrayList<>();
        SpecXListener listener = (SpecXListener) Proxy.newProxyInstance(SpecXListener.class.getClassLoader(), new Class<?>[]{SpecXListener.class}, (proxy, method, args) -> {
            if (method.getName().equals("onSpectrum")) {
                synchronized (windows) {
                    windows.add((Long) args[0]);
                }
            }
            return null;
        });
        SoundNoteDetector detector = new SoundNoteDetector(config, listener);
        assertTrue(detector.init(0, new ModelConfig[]{ModelConfig.create(ByteBuffer.allocateDirect(8), "model", -1, "")}));
        detector.start(0);
        short[] samples = new short[32 * 512];
        for (int i = 16 * 512; i < samples.length; i++) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        for (int at = 0; at < samples.length; at += 2048) {
            // The worker clears its queue as it starts, and a wake-up sent while it is busy is
            // lost: a chunk is fed once the worker waits for one.
            awaitWorkerWaiting(detector);
            detector.feed(Arrays.copyOfRange(samples, at, at + 2048), at == 0, at);
        }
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
        detector.setQuitLatch(quit);
        detector.setStopped(true);
        assertTrue(quit.await(3, TimeUnit.SECONDS));
        detector.release();
        return windows;
    }

    private static void awaitWorkerWaiting(PitchRecognizer detector) throws Exception {
        Field field = PitchRecognizer.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(detector);
        for (int waited = 0; waited < 3000; waited += 5) {
            // Waiting in lock.wait() right inside workerLoop, not on an inference job.
            if (worker.getState() == Thread.State.WAITING && Arrays.stream(worker.getStackTrace())
                    .filter(frame -> !frame.getClassName().equals("java.lang.Object"))
                    .findFirst().map(frame -> frame.getMethodName().equals("workerLoop")).orElse(false)) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the worker does not wait for chunks");
    }

    private static List<Long> from(long first) {
        List<Long> out = new ArrayList<>();
        for (long i = first; i <= 27; i += 2) {
            out.add(i);
        }
        return out;
    }

    @Test
    public void windowsOfEightColumnsStepByTwoAndSilentOnesAreSkippedWhenSilenceDetectionIsOn() throws Exception {
        // The app's settings: silence detection off, every window is inferred.
        assertEquals(from(3), inferredWindows(new SpecXConfig()));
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
}
