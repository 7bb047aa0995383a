package com.lanlatro.aipeilian.recorder.spectrum;

import static org.junit.Assert.assertEquals;

import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.recorder.SpecXConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SoundNoteDetector's peak picking and emit thresholds, frame by frame (frame f is 32 ms, at 1000 + 32 f ms). */
@RunWith(RobolectricTestRunner.class)
public class SoundNoteDetectorTest {

    private final SoundNoteDetector detector = new SoundNoteDetector(new SpecXConfig(), null) {
        @Override
        protected long timestampForSample(long sampleIndex) {
            return 1000 + 32 * sampleIndex;
        }
    };

    /** Feeds one pitch's probabilities from frame `from` on; returns the events as "pitch@timestamp". */
    private List<String> frames(int pitch, int from, float... probs) {
        List<SpecXEvent> events = new ArrayList<>();
        for (int i = 0; i < probs.length; i++) {
            detector.processFrame(new float[0][0], pitch, from + i, probs[i], events);
        }
        List<String> out = new ArrayList<>();
        for (SpecXEvent event : events) {
            out.add(event.pitch + "@" + event.timestamp);
        }
        return out;
    }

    @Test
    public void emitsAPeakOnceItHasPassedOrAtOnceWhenItIsSure() {
        assertEquals(List.of(), frames(60, 10, 0.005f, 0.2f, 0.6f));
        assertEquals(List.of("60@1384"), frames(60, 13, 0.4f));
        assertEquals(List.of("62@1352"), frames(62, 10, 0.005f, 0.95f));
    }

    @Test
    public void dropsWeakFlatOrCrowdedPeaks() {
        // under the fallback limit (0.3)
        assertEquals(List.of(), frames(60, 10, 0.001f, 0.25f, 0.1f));
        // not 50 times the segment's lowest
        assertEquals(List.of(), frames(62, 10, 0.1f, 0.6f, 0.4f));
        // the next peak must come more than 300 ms after the last event
        assertEquals(List.of("64@1352"), frames(64, 10, 0.005f, 0.95f));
        assertEquals(List.of(), frames(64, 12, 0.005f, 0.95f));
        assertEquals(List.of("64@1704"), frames(64, 21, 0.005f, 0.95f));
    }
}
