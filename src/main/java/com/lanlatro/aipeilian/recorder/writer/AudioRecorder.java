/*
 * The contract every recorder thread follows: callers start, feed samples with writeSamples, and
 * end with stopRecording, which returns the output file.
 */
package com.lanlatro.aipeilian.recorder.writer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public interface AudioRecorder {

    void startRecording();

    void writeSamples(short[] samples, int count);

    void pauseRecord();

    void resumeRecord();

    File stopRecording();

    void openOutput(File outputDir, String filePrefix);

    File flushRecording();

    void release();

    void setCountDownLatch(CountDownLatch countDownLatch);

    void unpause();
}
