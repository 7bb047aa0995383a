/*
 * Captures 16-bit mono PCM from an AudioRecord and hands each buffer, together with a
 * PianoChecker, to a PracticeListener. In file-replay mode it instead fills the buffer with PCM
 * from a PlaybackSource. startRecorder checks call and microphone state under a lock, creates a
 * HandlerThread and its Handler, and calls startInternal, which sizes the buffer and builds the
 * AudioRecord. startCapture then runs on the main thread and posts one message, whose handler runs
 * recordLoop on the record thread until recording ends. Pause and resume only stop and restart the
 * AudioRecord while the loop keeps running, and every exit from the loop ends in stopRecorder.
 */
package com.lanlatro.aipeilian.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanlatro.aipeilian.bean.IRecorder;
import com.lanlatro.aipeilian.e.PracticeListener;
import com.lanlatro.aipeilian.recorder.pcm.FilePcmSource;
import com.lanlatro.aipeilian.recorder.pcm.PlaybackSource;
import com.lanlatro.classroom.PianoChecker;

import app.common.AppLogger;
import app.common.ThrowableUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用于钢琴的录音器，从录音缓冲区里获取录音并传递录音数据给监听器
 *
 */

public class PianoAudioRecorder2 implements IRecorder, Handler.Callback {

    /**
     * Message code used both to post the read request and to remove it; handleMessage runs
     * recordLoop only for this value.
     */
    private static final int WHAT_READ_FROM_RECORDER = 257;
    /**
     * Bound to the main looper so runOnMainThread can post start, pause and resume work there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private  AudioRecord       recorder;
    private PracticeListener bufListener;
    /**
     * Set true only after startRecording succeeds and kept true through pauses, so recordLoop
     * keeps iterating; stopRecorder clears it.
     */
    private boolean            recording;
    private HandlerThread       recordThread;
    private Handler             recordHandler;
    /**
     * Reused for every read; its length is the byte buffer size divided by two, because each
     * 16-bit sample takes two bytes.
     */
    private short[]            pcmBuffer;
    private boolean            silent;
    /**
     * Latched true by the first non-zero buffer and reset only by stopRecorder; silence changes
     * are reported only while it is true.
     */
    private boolean            hasSound;
    /**
     * Makes the empty-source onStart callback fire at most once, until destroy resets it.
     */
    private boolean            emptyNotified;
    /**
     * Atomic because it is written from the caller or main thread and read by recordLoop on the
     * record thread.
     */
    private AtomicBoolean      paused = new AtomicBoolean(false);
    private PlaybackSource pcmSource;
    /**
     * Starts at 0, so the first recording state read that differs from 0 is reported through
     * notifyState.
     */
    private int lastRecordState;
    /**
     * Serialises startRecorder and stopRecorder, including the stopRecorder call made when
     * recordLoop exits.
     */
    private final Object lock = new Object();
    /**
     * Starts as AudioRecord.ERROR (-1), which isOtherAppRecording treats as no session of its own
     * yet.
     */
    private int audioSessionId = AudioRecord.ERROR;
    private CountDownLatch stopLatch;
    /**
     * Computed once by startInternal and cached for later starts.
     */
    private int minBufSize;
    /**
     * Lower bound on the byte buffer size; the larger of this and minBufSize is used.
     */
    private int extraBufSize;
    private int sampleRate=16000;
    private int audioSourceType; // 3=文件回放
    /**
     * Passed to the listener with every buffer; setScalePitch forwards to it only when it is
     * non-null.
     */
    private PianoChecker pianoChecker;

    private AudioManager audioManager;


    /**
     * Instances are only created through Builder.build.
     */
    private PianoAudioRecorder2() {
        paused.set(false);
    }

    /**
     * The playback methods below delegate to pcmSource, which exists only in file-replay mode.
     * Without it, getPosition returns 0, seek and seekTo return -1, setDebug does nothing and
     * isInReplay is false.
     */
    @Override
    public long getPosition() {
        if (pcmSource != null) {
            return pcmSource.getPosition();
        }
        return 0;
    }

    @Override
    public long seek(long offsetMillis) {
        if (pcmSource != null) {
            return pcmSource.seek(offsetMillis);
        }
        return -1;
    }

    @Override
    public long seekTo(long offsetBytes) {
        if (pcmSource != null) {
            return pcmSource.seekTo(offsetBytes);
        }
        return -1;
    }

    @Override
    public void setDebug(boolean debug) {
        if (pcmSource != null) {
            pcmSource.setDebug(debug);
        }
    }

    @Override
    public boolean isInReplay() {
        if (pcmSource != null) {
            return pcmSource.isInReplay();
        }
        return false;
    }

    @Override
    public void setScalePitch(float scalePitch) {
        if(pianoChecker!=null){
            pianoChecker.setPitchScale(scalePitch);
        }
    }

    @Override
    public long getRecordBufferSize(){
        // Returns a count of samples, not bytes: a 4096-byte buffer gives 2048.
        if (pcmBuffer != null) {
            return pcmBuffer.length;
        }
        return 0;
    }
    /**
     * 判断音频数据是否为空
     *
     * @param buffer
     *            待检查音频数据的数组
     * @return 如果数组为null或全部为0则返回true，否则返回false
     */
    private boolean isSilent(short[] buffer) {
        if (buffer == null) {
            return true;
        }

        // Scans the whole array, not only the samples filled by the latest read.
        for (short value : buffer) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 增强的麦克风占用检测
     */
    private boolean isMicAvailable(Context context) {
        // Reports the microphone as busy if isOtherAppRecording says so; otherwise it probes by
        // opening, starting and stopping a throwaway AudioRecord.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // 1. 检查其他应用是否在录音
        if (isOtherAppRecording(audioManager)) {
            return false; // 其他应用在录音
        }

        // 2. 尝试打开麦克风
        AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT,
                16000
        );

        // Only the two state checks below set this false; an exception is printed and leaves the
        // current value.
        boolean isAvailable = true;
        try {
            // 检查是否能正常初始化
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                isAvailable = false;
            }

            // 尝试开始录音（验证是否能真正获取麦克风）
            audioRecord.startRecording();
            // Any state other than RECORDSTATE_RECORDING after startRecording means the microphone
            // could not be taken.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    audioRecord.stop();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
                isAvailable = false;
            }

            // Stops again on every path; an IllegalStateException from stopping an already stopped
            // recorder is only printed.
            try {
                audioRecord.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally so the probe never keeps hold of the microphone, even when an
            // exception was thrown.
            audioRecord.release();
        }

        return isAvailable;
    }

    // 检测其他应用是否在使用麦克风
    private boolean isOtherAppRecording(AudioManager audioManager) {
        // Without an AudioManager nothing can be checked, so the microphone is treated as free.
        if (audioManager == null) {
            return false;
        }

        // 1. 模式检测
        if (Build.VERSION.SDK_INT >= 29 &&
                (audioManager.getMode() == AudioManager.MODE_IN_CALL ||
                        audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
            // On API 29 and above only the audio mode is checked: in-call or in-communication
            // counts as another recording.
            return true;
        }

        // 2. 会话检测（安卓7.0+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                Build.VERSION.SDK_INT < 29) { // 排除安卓10及以上
            // On API 24 to 28, any active configuration whose client session differs from this
            // recorder's counts as another recording. This applies only once audioSessionId has
            // been set from a real AudioRecord.
            List<AudioRecordingConfiguration> configs = audioManager.getActiveRecordingConfigurations();

            if (configs != null) {
                for (AudioRecordingConfiguration config : configs) {

                    if (config != null &&
                            // 检查是否是当前会话（实现简化）
                            config.getClientAudioSessionId() != audioSessionId &&
                            this.audioSessionId != -1) {
                        return true; // 有其他录音会话
                    }
                }

            }
        }
        return false;
    }

    /**
     * 判断是否在通话状态
     *
     * @param context
     *            activity环境上下文
     * @return true时为处于通话中，否则为未通话
     */
    private boolean isInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm.getCallState();
        // Any non-idle state, whether ringing or off-hook, counts as being in a call.
        return state != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     *
     * 停止从录音缓冲区录制音频
     *
     */

    private void stopCapture() {
        try {
            // Stops the recorder and the file source but leaves recording true, so recordLoop
            // stays alive and idles on the paused flag.
            recorder.stop();
            if (pcmSource != null) {
                pcmSource.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * 继续从录音缓冲区录音
     *
     */

    private void resumeCapture(OnStartRecordCallBack callBack) {
        try {
            // Restarts the existing recorder and source without posting a new read message, since
            // the loop from startCapture is still running. It reports code 1 on success; on
            // failure it reports code 2 and tears everything down.
            recorder.startRecording();
            if (pcmSource != null) {
                pcmSource.start();
            }
            recording = true;
            if (callBack != null) {
                callBack.onCallBack(1, "resume record");
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = ThrowableUtils.getRootCauseMessage(e);
            notifyError("Recording Failed msg:" + errorMessage);
            stopRecorder();
            if (callBack != null) {
                callBack.onCallBack(2, errorMessage);
            }
        }
    }

    /**
     *
     * 开始从录音缓冲区录音
     *
     */

    private void startCapture(int bufSize, OnStartRecordCallBack callBack,final int enableAec) {
        try {
            recorder.startRecording();
            if (pcmSource != null) {
                pcmSource.start();
            }
            recording = true;
            // notifyStarted calls the listener's onStop. notifyParams passes the sample rate, the
            // mono channel config and bufSize in the onNoteResult slots.
            notifyStarted();
            notifyParams(sampleRate, AudioFormat.CHANNEL_IN_MONO, bufSize);
            if (callBack != null) {
                callBack.onCallBack(1, "start record");
            }

            // Posting the read message moves control to the record thread. It must come after
            // recording is set true, or recordLoop would exit at once.
            Message message = recordHandler.obtainMessage();
            message.what = WHAT_READ_FROM_RECORDER;
            message.arg1=enableAec;
            recordHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = ThrowableUtils.getRootCauseMessage(e);
            notifyError("Recording Failed msg:" + errorMessage);
            // Any failure stops and releases everything before the callback receives code 2 and
            // the root-cause message.
            stopRecorder();
            if (callBack != null) {
                callBack.onCallBack(2, errorMessage);
            }
        }
    }

    /**
     * capacity is the array length; realSize is the sample count returned by the AudioRecord or
     * the file source. These notify helpers do nothing when no listener is set.
     */
    private void dispatchBuffer(short[] audioData, int capacity, int realSize, PianoChecker pianoChecker) {
        if (bufListener != null) {
            bufListener.onAudioData(audioData, capacity, realSize,pianoChecker);
        }
    }

    private void notifySilence(boolean silent) {
        if (bufListener != null) {
            bufListener.onSilenceChanged(silent);
        }
    }

    private void notifyError(String msg) {
        if (bufListener != null) {
            bufListener.onMessage(msg);
        }
    }

    /**
     * Forwards the raw AudioRecord recording state through onTick.
     */
    private void notifyState(int state) {
        if (bufListener != null) {
            bufListener.onTick(state);
        }
    }

    private void notifyStarted() {
        if (bufListener != null) {
            bufListener.onStop();
        }
    }

    private void releaseHandler() {
        if (recordHandler != null) {
            // Removing the pending read request and quitting safely lets an already running
            // recordLoop finish. The fields are then nulled, so the next start builds a new
            // thread.
            recordHandler.removeMessages(WHAT_READ_FROM_RECORDER);
        }

        if (recordThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                recordThread.quitSafely();
            } else {
                recordThread.quit();
            }
        }

        recordThread = null;
        recordHandler = null;
    }

    /**
     * 不断进行录音缓冲池里读取音频数据的循环
     */
    private void recordLoop() {
        try {
            // Each pass reads the recorder field once: a stopRecorder on another thread may
            // release and null it mid-pass, and the released recorder then answers with error
            // codes where the null field would throw. The loop ends when recording is cleared,
            // when releaseRecorder nulls the recorder, or when the recorder reports an
            // uninitialised state.
            AudioRecord recorder;
            while (recording && (recorder = this.recorder) != null && recorder.getRecordingState() != AudioRecord.STATE_UNINITIALIZED) {
                // While paused, the loop keeps iterating without reading or dispatching anything.
                if (!paused.get()) {
                    int recordState = recorder.getRecordingState();
                    if (lastRecordState != recordState) {
                        lastRecordState = recordState;
                        notifyState(recordState);
                    }

                    // 从采集用的AudioRecord取出音频数据
                    int size = 0;
                    if (pcmSource != null) {
                        // In replay mode the microphone read result is discarded: the file source
                        // overwrites the same array, and its return value becomes size.
                        recorder.read(pcmBuffer, 0, pcmBuffer.length);
                        size = pcmSource.read(pcmBuffer, 0, pcmBuffer.length);
                        // A source that returns 0 samples triggers the listener's onStart once.
                        if (size == 0) {
                            if (bufListener != null && !emptyNotified) {
                                emptyNotified = true;
                                bufListener.onStart();
                            }
                        }
                    } else {
                        // A negative error code from read is passed on unchanged as realSize.
                        size = recorder.read(pcmBuffer, 0, pcmBuffer.length);
                    }

                    // 标记1，字节数组是否为空
                    boolean newSilent = isSilent(pcmBuffer);
                    if (!newSilent) {
                        // 有一次不为空数组，所以有声音
                        hasSound = true;
                    }

                    // 回调缓冲区语音有效值
                    dispatchBuffer(pcmBuffer, pcmBuffer.length, size,pianoChecker);

                    // 回调缓冲区字节数组是否为空
                    boolean silentChanged = false;
                    if (newSilent != silent) {
                        silent = newSilent;
                        silentChanged = true;
                    }
                    // Silence edges are reported only after some sound has been heard. From a
                    // fresh start, all-zero buffers flip silent to true unreported; the first
                    // non-zero buffer then sends false, and a later all-zero buffer sends true
                    // only when another recorder is detected.
                    if (hasSound && silentChanged) {
                        // 读取音频模式，结果不参与判断
                        boolean isInCall = audioManager.getMode() == AudioManager.MODE_IN_CALL;
                        boolean isUsing = false;
                        if (audioManager != null) {
                            isUsing = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
                        }

                        // 判断录音缓冲区是否为空
                        if (newSilent) {
                            if(isOtherAppRecording(audioManager)){
                                notifySilence(true);
                            }
                        } else {
                            notifySilence(false);
                        }
                        AppLogger.DebugLogger.getInstance().d(newSilent ? ">> read buffer array is empty" : ">> read buffer array is not empty");
                    }
                }
            }
        }catch (Throwable e){
            AppLogger.DebugLogger.getInstance().d(String.format("Recording Failed %s",e.getMessage()));
            notifyError("Recording Failed "+e.getMessage());
        }finally {
            stopRecorder();
        }
    }

    /**
     * 释放录音缓冲区
     */
    private void releaseRecorder() {
        // A null recorder makes repeated releases no-ops.
        if (recorder == null) {
            return;
        }

        try {
            try {
                // stop throws on a recorder that never initialised, e.g. with the microphone
                // busy; release has to run all the same.
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder.release();
            // Nulling the recorder also ends recordLoop's while condition.
            recorder = null;

            if (pcmSource != null) {
                pcmSource.stop();
                pcmSource.release();
            }
            pcmSource = null;
        } catch (Exception e) {
        	e.printStackTrace();
            AppLogger.DebugLogger.getInstance().d("audio record error: " + e.getMessage());
        }
    }

    private final void runOnMainThread(Runnable runnable) {
        // Runs the task inline when already on the main looper; otherwise posts it.
        if (Looper.myLooper() != mainHandler.getLooper()) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
    private void notifyParams(int sampleRate, int channelConfig, int bufferSize) {
        if (bufListener != null) {
            bufListener.onNoteResult(sampleRate, channelConfig, bufferSize);
        }
    }

    /**
     * Runs on the caller's thread inside the startRecorder lock and builds the buffer, the
     * AudioRecord and the optional file source. The actual start is handed to the main thread.
     */
    @SuppressLint("MissingPermission")
    private void startInternal(Context context, String tempPcm, final int enableAec, final OnStartRecordCallBack callBack) {
        AppLogger.DebugLogger.getInstance().d("startRecording["+Thread.currentThread().getName()+"]enableAec["+enableAec+"]");
        try {
            if(minBufSize<=0){
                minBufSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // If getMinBufferSize reports an error, 4096 bytes is used instead.
                if(minBufSize == AudioRecord.ERROR || minBufSize == AudioRecord.ERROR_BAD_VALUE){
                    minBufSize = 4096;
                }
            }

            // For example, with extraBufSize 0 and the 4096 fallback, bufSize is 4096 bytes and
            // pcmBuffer holds 2048 shorts.
            int bufSize = Math.max(extraBufSize, minBufSize);
            pcmBuffer = new short[bufSize / 2];

            // enableAec equal to 1 selects VOICE_COMMUNICATION; any other value selects MIC.
            int sourceType = enableAec==1?MediaRecorder.AudioSource.VOICE_COMMUNICATION: MediaRecorder.AudioSource.MIC;
            AppLogger.DebugLogger.getInstance().d("SND enableAec: "+enableAec+" sampleRate: "+sampleRate+" minBufferSize:"+minBufSize);
            recorder = new AudioRecord(sourceType,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufSize);

            // 如果指定了tempPcm且audioSourceType为文件回放 3为文件回放
            if (!TextUtils.isEmpty(tempPcm) && audioSourceType == 3) {
                // The AudioRecord is still created in this case, because recordLoop reads it
                // before reading the file.
                pcmSource = new FilePcmSource(tempPcm, sampleRate, bufSize);
            }

            // Kept so isOtherAppRecording can tell this recorder's session from others.
            audioSessionId = recorder.getAudioSessionId();

            runOnMainThread(() -> {
                startCapture(bufSize, callBack,enableAec);
            });
        } catch (Throwable e) {
            String errorMessage = ThrowableUtils.getRootCauseMessage(e);
            AppLogger.DebugLogger.getInstance().d(String.format("Recording Failed %s",errorMessage));
            notifyError("Recording Failed msg:"+errorMessage);
            // A failure here gets the same handling as in startCapture: a message, a full stop and
            // callback code 2.
            stopRecorder();
            if (callBack != null) {
                callBack.onCallBack(2, errorMessage);
            }
        }
    }

    @Override
    public void destroy() {
        // After stopping, the listener and references are cleared, and emptyNotified is reset so a
        // reused object can notify again.
        stopRecorder();

        bufListener = null;
        recorder = null;
        pcmSource = null;
        emptyNotified = false;
    }

    @Override
    public boolean isRecording() {
        // True whenever not paused and recording; otherwise the recorder's getRecordingState()
        // value compared with RECORDSTATE_RECORDING decides.
        if(paused.get()||!recording){
            if(recorder==null||recorder.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING){
                return false;
            }
        }
        return true;
    }

    @Override
    public void pauseRecord() {
        if (isRecording()){
            if(recorder!=null) {
                // Set before stopCapture runs so recordLoop stops reading before the recorder is
                // stopped.
                paused.set(true);
                runOnMainThread(() -> {
                    stopCapture();
                });
            }
        }
    }


    @Override
    public void resumeRecord(Context context, OnStartRecordCallBack callBack) {
        // Without an initialised recorder nothing can resume: the callback gets code 2 and the
        // pause flag is cleared.
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            if (callBack != null) {
                callBack.onCallBack(2, "audio record is null");
            }
            paused.set(false);
            return;
        }

        if (isRecording()) {
            AppLogger.DebugLogger.getInstance().d("record thread is running");
            if (callBack != null) {
                callBack.onCallBack(1, "resume record");
            }
            return;
        }
        // Only a paused recorder is restarted; otherwise the call reports success without touching
        // the recorder.
        if (paused.get()){
            runOnMainThread(() -> {
                resumeCapture(callBack);
            });
        }else{
            if (callBack != null) {
                callBack.onCallBack(1, "resume record");
            }
        }
        // Clearing the flag lets the still-running recordLoop read again.
        paused.set(false);
    }



    @Override
    public void setCountDownLatch(CountDownLatch stopLatch){
        // The latch is counted down once by the next stopRecorder and then dropped.
        this.stopLatch=stopLatch;
    }
    @Override
    public void startRecorder(Context context,String tempPcm,int enableAec, OnStartRecordCallBack callBack) {
        synchronized (lock) {
            // A paused recording is resumed rather than reported as running while its recorder
            // is stopped; a pause left from a stopped recording is only cleared.
            if (paused.get() && recording) {
                resumeRecord(context, callBack);
                return;
            }
            paused.set(false);
            if (isRecording()) {
                AppLogger.DebugLogger.getInstance().d("record thread is running");
                if (callBack != null) {
                    callBack.onCallBack(1, "already in recording");
                }
                return;
            }
            // Each refusal returns before any thread or recorder is created: code 3 for a call,
            // code 2 for a busy microphone, code 1 when already recording.
            if (isInCall(context)) {
                if (callBack != null) {
                    callBack.onCallBack(3, "phone in calling");
                }
                AppLogger.DebugLogger.getInstance().d("正在通话中使用不能收音");
                return;
            }
            if (!isMicAvailable(context)) {
                if (callBack != null) {
                    callBack.onCallBack(2, "microphone is using");
                }
                AppLogger.DebugLogger.getInstance().d("其他应用正在使用不能收音");
                return;
            }

            // The thread and handler are created only if missing; stopRecorder nulls both, so each
            // new start after a stop gets a fresh pair.
            if (recordThread == null) {
                recordThread = new HandlerThread("SpecX Piano Audio Record Thread");
                recordThread.start();
            }

            if (recordHandler == null) {
                recordHandler = new Handler(recordThread.getLooper(), this);
            }

            // Stored for recordLoop's mode and session checks.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            startInternal(context, tempPcm, enableAec, callBack);
        }
    }

    @Override
    public void setAudioBufListener(PracticeListener bufListener) {
        this.bufListener = bufListener;
    }

    @Override
    public void stopRecorder() {
        synchronized (lock) {
            try {

                // Order matters: the pending read request is dropped and the thread told to quit
                // before the recorder is released. Releasing the recorder nulls it, which also
                // ends the loop's condition.
                releaseHandler();
                releaseRecorder();

                recording = false;
                if (stopLatch != null) {
                    // Nulled after counting down, so repeated stops never count the same latch
                    // twice.
                    stopLatch.countDown();
                    stopLatch = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Reset so silence reporting waits for sound again on the next start.
            hasSound = false;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs the blocking recordLoop on the record thread; the thread handles nothing else until
        // the loop returns.
        if (msg.what == WHAT_READ_FROM_RECORDER) {
            recordLoop();
            return true;
        }
        return false;
    }

    public static class Builder{

        private int sampleRate = 16000;
        private int extraBufSize;
        private PracticeListener bufListener;
        /**
         * Copies the builder's values, with a sample rate defaulting to 16000, into a new recorder
         * and fixes the source type for its lifetime.
         */
        public PianoAudioRecorder2 build(int audioSourceType) {
            PianoAudioRecorder2 ret       = new PianoAudioRecorder2();
            ret.sampleRate = sampleRate;
            ret.extraBufSize = extraBufSize;
            ret.bufListener = bufListener;
            ret.audioSourceType = audioSourceType;
            ret.pianoChecker = new PianoChecker(sampleRate);
            return ret;
        }
    }
}
