/*
 * Checks how TTSPlayer finds a URL's audio and how its download is retried. A file already at the
 * URL's cache path is played without any download, and a downloaded file is reused until it is
 * deleted. Playback tied to screen lifecycles keeps running until the last screen that asked for
 * it is destroyed. RetryWithDelay is tested on its own first, and then through a download that
 * cannot connect. The play helper drives each playback by moving the harness clock in 20-step
 * increments until a callback arrives.
 */
package com.lanlatro.aipeilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.activity.ComponentActivity;

import com.lanlatro.aipeilian.afiletool.ts.RetryWithDelay;
import com.lanlatro.aipeilian.afiletool.ts.TTSPlayer;
import com.lanlatro.aipeilian.d.FileCacheHelper;
import com.lanlatro.aipeilian.stand_in.Backend;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.Observable;

/** TTSPlayer's rules: where a URL's audio comes from, and the download's retry. */
@RunWith(RobolectricTestRunner.class)
public class TTSPlayerTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = Harness.start();
        // The application context works as the player's context when no screen lifecycle is
        // passed.
        context = RuntimeEnvironment.getApplication();
    }

    /** Plays url and lets time pass until it ends; returns "complete" or the error. */
    private String play(String url, long ms) {
        // A one-slot array, because the anonymous callback cannot assign a local variable; it
        // stays null until a callback fires.
        String[] outcome = {null};
        // Passing a null lifecycle leaves the playback tied to no screen.
        TTSPlayer.getInstance().playUrl(context, null, url, new TTSPlayer.PlaybackCallback() {
            @Override
            public void onPlaybackError(int what, String errorMessage) {
                outcome[0] = "error " + what;
            }

            @Override
            public void onProgress(int position, long duration, long currTime) {
            }

            @Override
            public void onComplete() {
                outcome[0] = "complete";
            }
        }, 0);
        // Moves the clock 20 at a time until a callback has set the outcome or the time is used
        // up. With ms 2000, that is at most 100 steps.
        for (long waited = 0; waited < ms && outcome[0] == null; waited += 20) {
            Harness.advance(20);
        }
        // Null means neither callback arrived within ms.
        return outcome[0];
    }

    @Test
    public void playsTheRememberedOrStoredFileBeforeDownloading() throws Exception {
        // The nanoTime suffix gives a fresh URL, so no cache left over from an earlier run can
        // answer it. The backend is given nothing for this path.
        String stored = backend.getBaseUrl() + "voice/stored-" + System.nanoTime() + ".wav";
        // Writing straight to the URL's cache path means this play can only succeed from the
        // stored file.
        Harness.writeTones(FileCacheHelper.getCacheFile(context, stored, 3), "69:300");
        assertEquals("complete", play(stored, 2000));

        String path = PlayVoiceTest.serveTone(backend, 300);
        String url = backend.getBaseUrl() + path;
        assertEquals("complete", play(url, 2000));
        assertEquals("complete", play(url, 2000));
        // The second play of the same URL reuses the downloaded file, so the server saw the path
        // only once.
        assertEquals(1, backend.downloadCount(path));

        // The delete succeeding shows that the download was saved at exactly this cache path.
        assertTrue(FileCacheHelper.getCacheFile(context, url, 3).delete());
        assertEquals("complete", play(url, 2000));
        assertEquals(2, backend.downloadCount(path));
    }

    @Test
    public void onlyTheLastPlayingScreensDestroyStopsThePlayback() throws Exception {
        String url = backend.getBaseUrl() + "voice/screens-" + System.nanoTime() + ".wav";
        // A long tone, so the playback is still running when the screens are torn down.
        Harness.writeTones(FileCacheHelper.getCacheFile(context, url, 3), "69:2000");
        ActivityController<ComponentActivity> first = Robolectric.buildActivity(ComponentActivity.class).setup();
        ActivityController<ComponentActivity> second = Robolectric.buildActivity(ComponentActivity.class).setup();
        // Both screens play the same URL, each passing its own lifecycle and no callback.
        TTSPlayer.getInstance().playUrl(first.get(), first.get().getLifecycle(), url, null, 0);
        TTSPlayer.getInstance().playUrl(second.get(), second.get().getLifecycle(), url, null, 0);
        Harness.advance(100);
        // The first screen's destroy alone must not stop a playback that another live screen still
        // holds.
        first.pause().stop().destroy();
        assertTrue(TTSPlayer.getInstance().isPlaying());
        second.pause().stop().destroy();
        assertFalse(TTSPlayer.getInstance().isPlaying());
    }

    @Test
    public void aFailedDownloadIsTriedOnceMoreAfterTheDelayThenReported() {
        AtomicInteger tries = new AtomicInteger();
        // Defer runs the lambda on each subscription, so the counter counts attempts: the first
        // fails and the second succeeds.
        Observable<String> failsOnce = Observable.defer(() -> tries.incrementAndGet() == 1 ? Observable.error(new IOException("down")) : Observable.just("ok"));
        // One retry is enough to reach the "ok" of the second attempt.
        assertEquals("ok", failsOnce.retryWhen(new RetryWithDelay(1, 10)).blockingFirst());

        // The counter is reset so the next count covers only the always-failing source.
        tries.set(0);
        Observable<String> fails = Observable.defer(() -> {
            tries.incrementAndGet();
            return Observable.error(new IOException("down"));
        });
        try {
            // blockingFirst rethrows the checked IOException wrapped in a RuntimeException, which
            // is why the assertion reads getCause().
            fails.retryWhen(new RetryWithDelay(1, 10)).blockingFirst();
            fail();
        } catch (RuntimeException e) {
            assertEquals("down", e.getCause().getMessage());
        }
        // Two attempts: the original and the single retry that RetryWithDelay(1, ...) allows.
        assertEquals(2, tries.get());

        // No server at all: the player's download fails twice, a second apart, then reports.
        assertEquals("error 8", play("http://127.0.0.1:9/voice.wav", 3000));
    }
}
