/*
 * Records 16-bit mono PCM through a PcmSourceRecorder and relays its callbacks to a
 * PracticeListener, passing a PianoChecker along with each buffer. Instances come from Builder,
 * which copies sample rate, requested buffer size and listener and then creates the checker.
 * startRecorder builds the record thread, and stopRecorder or destroy releases it. The recorder is
 * the thread's PcmSourceRecorder.Listener, so audio data and state changes come back through
 * onChunk and onStateChanged into the dispatch helpers. A CountDownLatch set beforehand is
 * counted down once stopping has released the thread.
 */
package com.lanlatro.aipeilian.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;

import com.lanlatro.aipeilian.bean.IRecorder;
import com.lanlatro.aipeilian.e.PracticeListener;
import com.lanlatro.aipeilian.recorder.pcm.PcmSourceRecorder;
import com.lanlatro.classroom.PianoChecker;

import app.common.AppLogger;
import app.common.ThrowableUtils;

import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;

/**
 * 钢琴录音机
 *
 */
public class PianoAudioRecorder implements IRecorder, PcmSourceRecorder.Listener {
    private PcmSourceRecorder recordThread;
    private PianoChecker pianoChecker;
    private int bufferSize;
    private float pitchScale = 1;
    private int sampleRate = 16000;
    private int minBufferSize;
    /**
     * Copied from Builder.bufferSize; startRecording raises it to at least minBufferSize, so 0
     * means the system minimum.
     */
    private int requestedBufferSize;
    private PracticeListener listener;
    /**
     * One-shot: stopRecorder counts it down once and clears it, so a later stop does not count it
     * again.
     */
    private CountDownLatch stopLatch;
    private PianoAudioRecorder() {
    }

    /**
     * Each dispatch helper drops the event when no listener is set, which is the state after
     * destroy.
     */
    private void dispatchBuffer(short[] buffer, int capacity, int realSize, PianoChecker checker) {
        if (listener != null) listener.onAudioData(buffer, capacity, realSize, checker);
    }

    private void dispatchError(String msg) {
        if (listener != null) listener.onMessage(msg);
    }

    private void dispatchState(int state) {
        if (listener != null) listener.onTick(state);
    }

    private void dispatchStarted() {
        if (listener != null) listener.onStop();
    }

    private void initPianoChecker() {
        // PianoChecker is created only on API 23 and later; on older versions pianoChecker stays
        // null and listeners receive null with each buffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pianoChecker = new PianoChecker(sampleRate);
            pianoChecker.setPitchScale(pitchScale);
        } else {
            AppLogger.DebugLogger.getInstance().e("############## sdk version < 6.0, not support PianoChecker ##############");
        }
    }

    private void releaseRecordThread() {
        // recordThread is cleared only if both stop and release succeed; if either throws, the
        // field keeps the old thread and isRecording still consults it.
        if (recordThread == null) return;
        try {
            recordThread.stop();
            recordThread.release();
            recordThread = null;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.DebugLogger.getInstance().e("audio record error: " + e.getMessage());
        }
    }

    private void dispatchFormat(int sampleRate, int channelConfig, int bufferSize) {
        if (listener != null) listener.onNoteResult(sampleRate, channelConfig, bufferSize);
    }

    private void startRecording(Context ctx, final String filePath, final OnStartRecordCallBack callBack) {
        AppLogger.DebugLogger.getInstance().e("PianoAudioRecorderstartRecording[" + Thread.currentThread().getName() + "]filePath[" + filePath + "]");
        try {
            // The minimum size is queried once and cached, so later starts reuse it.
            if (minBufferSize <= 0) {
                minBufferSize = AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                );
                // getMinBufferSize signals failure with these error codes, so a fixed 4096 is used
                // instead; with a requested size of 0 and a failed query, the buffer is 4096.
                if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE)
                    minBufferSize = 4096;
            }

            // Example: a requested size of 2048 with a minimum of 1280 gives 2048; a requested
            // size of 0 gives 1280.
            int requestedBufferSize = Math.max(this.requestedBufferSize, minBufferSize);
            bufferSize = requestedBufferSize;
            // A thread kept from a paused recording is released before the new one replaces it.
            releaseRecordThread();
            recordThread = new PcmSourceRecorder(
                    filePath,
                    true,
                    sampleRate,
                    requestedBufferSize,
                    this
            );
            try {
                // The start and format events and the callback are dispatched only after start
                // returns without throwing; code 1 means started, and code 2 means failed with the
                // root-cause message.
                recordThread.start();
                dispatchStarted();
                dispatchFormat(sampleRate, AudioFormat.CHANNEL_IN_MONO, requestedBufferSize);
                if (callBack != null) {
                    callBack.onCallBack(1, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                String msg = ThrowableUtils.getRootCauseMessage(e);
                dispatchError("Recording Failed msg:" + msg);
                stopRecorder();
                if (callBack != null) {
                    callBack.onCallBack(2, msg);
                }
            }
        } catch (Throwable e) {
            String msg = ThrowableUtils.getRootCauseMessage(e);
            AppLogger.DebugLogger.getInstance().e("Recording Failed %s" + msg);
            dispatchError("Recording Failed msg:" + msg);
            stopRecorder();
            if (callBack != null) {
                callBack.onCallBack(2, msg);
            }
        }
    }

    @Override
    public void destroy() {
        // Stops first so the thread is released and any pending latch is counted down before the
        // references are cleared.
        stopRecorder();
        listener = null;
        recordThread = null;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public long getRecordBufferSize() {
        return bufferSize;
    }

    @Override
    public boolean isInReplay() {
        return false;
    }

    @Override
    public boolean isRecording() {
        // startRecorder relies on this to refuse a second start while a thread exists and reports
        // playing.
        return recordThread != null && recordThread.isPlaying();
    }

    @Override
    public void onStateChanged(int nState) {
        dispatchState(nState);
    }

    /**
     * 分发音频数据
     *
     * @param recorder 录音机
     * @param buffer   音频数据
     */
    @Override
    public void onChunk(PcmSourceRecorder recorder, short[] buffer) {
        dispatchBuffer(buffer, buffer.length, buffer.length, pianoChecker);
    }

    @Override
    public void pauseRecord() {
        if (recordThread != null) {
            recordThread.pause();
        }
    }

    @Override
    public void resumeRecord(Context ctx, OnStartRecordCallBack callBack) {
        // Restarts the existing thread with start; only FileNotFoundException is caught here, and
        // other exceptions are not handled in this method.
        if (recordThread != null) {
            try {
                recordThread.start();
                if (callBack != null) {
                    callBack.onCallBack(1, "resume record");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (callBack != null) {
                    callBack.onCallBack(2, ThrowableUtils.getRootCauseMessage(e));
                }
            }
        } else {
            if (callBack != null) {
                callBack.onCallBack(2, "audio record is null");
            }
        }
    }

    @Override
    public void setAudioBufListener(PracticeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.stopLatch = countDownLatch;
    }

    @Override
    public void setScalePitch(float pitch) {
        this.pitchScale = pitch;
        // The pitch is always stored, but it reaches the checker only when one was created.
        if (pianoChecker != null) {
            //pianoChecker 可能还没有初始化
            pianoChecker.setPitchScale(pitch);
        }
    }

    @Override
    public void startRecorder(final Context ctx, final String filePath, final int enableAec, final OnStartRecordCallBack callBack) {
        // A second start while recording reports success with code 1 instead of building another
        // thread.
        if (isRecording()) {
            AppLogger.DebugLogger.getInstance().e("record thread is running");
            if (callBack != null) {
                callBack.onCallBack(1, "already in recording");
            }
            return;
        }
        startRecording(ctx, filePath, callBack);
    }

    @Override
    public void stopRecorder() {
        try {
            releaseRecordThread();
            // Counted down after releaseRecordThread, so a waiter wakes only after the stop
            // attempt on the record thread has finished.
            if (stopLatch != null) {
                //在录音线程关闭后再回调。
                stopLatch.countDown();
                stopLatch = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies its fields into a new recorder and creates the checker; the default bufferSize of 0
     * makes startRecording use the system minimum.
     */
    public static class Builder {
        private int sampleRate = 16000;
        private int bufferSize;
        private PracticeListener listener;

        public Builder() {
        }

        public PianoAudioRecorder build() {
            PianoAudioRecorder recorder = new PianoAudioRecorder();
            recorder.sampleRate = sampleRate;
            recorder.requestedBufferSize = bufferSize;
            recorder.listener = listener;
            // Runs after sampleRate is copied because the checker is built with that rate.
            recorder.initPianoChecker();
            return recorder;
        }
    }

}
