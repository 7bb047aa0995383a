/*
 * Screen-side receiver of recorder output: pause state, progress, spectrum frames, time range,
 * recognition events, ticks, the saved file, audio statistics, errors and completion; a
 * LifecycleOwner so loaders can follow its lifecycle.
 */
package com.lanlatro.aipeilian.i;

import androidx.lifecycle.LifecycleOwner;

import com.lanlatro.aipeilian.bean.SpecXEvent;

import java.io.File;
import java.util.List;

public interface RecordView extends LifecycleOwner {

	void setRecordingPaused(boolean paused);

	void setProgress(int value);

	void onSpectrum(long value, float[][] value1, long value2, long value3, long value4, long value5);

	void onTimeUpdate(long value, long value1);

	void onSpecData(List<SpecXEvent> events);

	void onTick(long value);

	void onFileSaved(File file);

	void onAudioStats(long value, long value1, long value2, long value3, long value4);

	void onError(String message);

	void onFinish();

}
