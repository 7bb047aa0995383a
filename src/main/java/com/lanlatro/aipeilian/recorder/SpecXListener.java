/*
 * Callback contract for consumers of audio buffers with their sample rate, silence and state
 * changes, errors, position and seek ranges, results with a ModelConfig, events, spectrum frames,
 * saved record files, statistics, start and status codes.
 */
package com.lanlatro.aipeilian.recorder;

import com.lanlatro.aipeilian.bean.SpecXEvent;

import java.io.File;
import java.util.List;

public interface SpecXListener {

    void onBufferReady(short[] audioMonoData, int sampleRate);

    void onSilenceChanged(boolean isSilence);

    void onStateChanged(int state);

    void onError(String message);

    void onPositionChanged(long positionMillis);

    void onSeekRange(long startMillis, long endMillis);

    void onResultReady(int spectrumSize, long costTime, ModelConfig modelConfig);

    void onEvents(List<SpecXEvent> events);

    /**
     * Delivers a spectrum matrix with cost time and counters.
     */
    void onSpectrum(long costTime, float[][] spectrum, long currentEvents, long pending, long hCount,long eMax);

    void onFileSaved(File recordFile);

    void onStats(long segments, long silentFrames, long activeFrames, long pendingSegments, long renderedFrames);

    void onStarted();

    void onStatus(int code, String message);
}
