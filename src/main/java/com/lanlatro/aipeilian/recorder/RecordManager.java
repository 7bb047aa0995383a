/*
 * Coordinates one recording session at a time: the recorder pushes PCM buffers into onAudioData,
 * which pitch-shifts them, copies them to a file writer and feeds them to a SoundNoteDetector
 * pipeline before handing the raw buffer to the listener. startRecordWithConfig tears down the
 * previous session, builds a recorder and pipeline, and starts capture. The writer is only created
 * later, in onNoteResult, where an empty format also starts an upload worker and a timer that
 * rotates and queues file segments. stopRecord stops every component, finishes any upload and
 * waits briefly on a shared latch. All state lives in a process-wide singleton, so only one
 * session exists.
 */
package com.lanlatro.aipeilian.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.lanlatro.aipeilian.bean.IRecorder;
import com.lanlatro.aipeilian.e.PracticeListener;
import com.lanlatro.aipeilian.recorder.spectrum.SoundNoteDetector;
import com.lanlatro.aipeilian.recorder.writer.AudioRecorder;
import com.lanlatro.aipeilian.recorder.writer.AudioRecorderFactory;
import com.lanlatro.aipeilian.recorder.writer.UploadQueueThread;
import com.lanlatro.classroom.PianoChecker;

import app.common.AppLogger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RecordManager implements PracticeListener {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile RecordManager instance;
    private final Context appContext;
    private UploadQueueThread uploader;
    private CountDownLatch latch;
    private IRecorder recorder;
    private AudioRecorder writer;
    private File outputFile;
    /**
     * Package-private; startPipeline reuses it when present, but release nulls it, so each start
     * builds a new detector.
     */
    SoundNoteDetector pipeline;
    private SpecXListener listener;
    /**
     * Remembered so that a recorder built later in startRecordWithConfig receives it; defaults to
     * 1.0.
     */
    private float scalePitch = 1.0f;
    /**
     * Empty selects the segmented upload path in onNoteResult; "aac" records a single file.
     */
    private String format;
    private boolean debug;
    private int mode;
    /**
     * Set by onStop, which the recorders call once capture has started, and cleared after every
     * buffer in onAudioData, so it marks the first buffer passed to the pipeline.
     */
    private boolean firstBuffer = false;
    private boolean uploading = false;
    /**
     * Set once the final segment is queued; keepUploading then disposes the timer on its next
     * tick.
     */
    private boolean uploadFinished = false;
    private String tag;
    private SpecXConfig specConfig;
    private Disposable timer;

    private RecordManager(Context context) {
        // Keeps only the application context, so the singleton does not hold on to the caller's
        // context.
        appContext = context.getApplicationContext();
    }

    /**
     * Uses one count per component. An absent component is counted down at once, so stopRecord's
     * 500 ms wait covers only the recorder, pipeline and writer that exist; with no writer, for
     * example, only two counts remain.
     */
    private void prepareLatch() {
        this.latch = new CountDownLatch(3);
        if (recorder != null) recorder.setCountDownLatch(latch);
        else latch.countDown();

        if (pipeline != null) pipeline.setQuitLatch(latch);
        else latch.countDown();

        if (writer != null) writer.setCountDownLatch(latch);
        else latch.countDown();
    }


    /**
     * Only the first call's context is used; the argument is ignored on every later call.
     */
    public static RecordManager getInstance(Context c) {
        if (instance == null) {
            synchronized (RecordManager.class) {
                if (instance == null) instance = new RecordManager(c);
            }
        }
        return instance;
    }


    public void setScalePitch(float f) {
        // A zero factor is ignored and the previous value stays in place.
        if (f == 0.0f) return;
        this.scalePitch = f;
        if (recorder != null) {
            recorder.setScalePitch(f);
        }

    }

    public void setListener(SpecXListener spectrumListener) {
        this.listener = spectrumListener;
    }

    /**
     * The config built here leaves filePath null and recorderType 0, so this path always gets
     * PianoAudioRecorder2 built with type 0.
     */
    public void startRecord(int type, int mode, SpecXListener dataListener, String tag, IRecorder.OnStartRecordCallBack startCallBack,ModelConfig... models) {
        RecordConfig config = new RecordConfig();
        config.setSource(type).setMode(mode).setTag(tag).setEffects(models);
        startRecordWithConfig(config.copy(), dataListener, startCallBack);
    }

    public void startRecordWithConfig(RecordConfig config, SpecXListener dataListener, IRecorder.OnStartRecordCallBack startCallBack) {
        // A live session is left untouched, and the callback gets code 1 instead of a restart.
        if (recorder != null && recorder.isRecording()) {
            if (startCallBack != null) {
                startCallBack.onCallBack(1, "already in recording");
            }
            return;
        }
        // release nulls recorder, writer and pipeline, so the branch below always builds a fresh
        // recorder.
        release();
        if (recorder == null) {
            // Types 0 and 3 select PianoAudioRecorder2, which receives the type; every other value
            // gets PianoAudioRecorder.
            if (config.recorderType == 0 || config.recorderType == 3) {
                recorder = new PianoAudioRecorder2.Builder().build(config.recorderType);
            } else {
                recorder = new PianoAudioRecorder.Builder().build();
            }
            recorder.setDebug(debug);
            // Registering this manager routes the recorder's callbacks into the PracticeListener
            // methods below.
            recorder.setAudioBufListener(this);
            recorder.setScalePitch(scalePitch);
        }
        // stopRecord clears specConfig, so each session after a stop gets a fresh SpecXConfig.
        if (specConfig == null) specConfig = new SpecXConfig();
        setListener(dataListener);
        // An empty format is what later sends onNoteResult into the segmented upload path.
        mode = config.mode;
        format = mode == 1 ? "" : "aac";
        tag = config.tag;
        // The pipeline is prepared before capture starts, because startPipeline only acts while
        // the recorder is not yet recording.
        startPipeline(specConfig, config.priority, config.effects, dataListener);
        recorder.startRecorder(appContext, config.filePath, config.source, startCallBack);
        // An uploader kept from an earlier segmented session is pointed at the new listener.
        if (uploader != null)
            uploader.setUploader(dataListener);
        uploadFinished = false;
    }


    private void startPipeline(SpecXConfig config, int priority, ModelConfig[] models, SpecXListener listener) {
        // Does nothing once capture is running, so it must be called before startRecorder.
        if (recorder != null && !recorder.isRecording()) {
            if (this.pipeline == null) {
                this.pipeline = new SoundNoteDetector(config, listener);
            } else {
                pipeline.setConfig(config);
                pipeline.setListener(listener);
            }
            this.pipeline.init(priority, models);
            this.pipeline.setStopped(false);
            // mode holds the config's mode at this point.
            this.pipeline.start(mode);
        }
    }


    private void startWriter(int sampleRate, int channelConfig, int bufferSize) {
        // outputFile is the directory from RecordDirectory; uploadSegment reuses it when it
        // reopens output.
        this.outputFile = RecordDirectory.getRecordDir(appContext);
        this.writer = AudioRecorderFactory.createRecorder(outputFile, tag, bufferSize, sampleRate, channelConfig, format);
        writer.startRecording();
    }


    /**
     * Returns pcm itself when there is no checker, when the scale is exactly 1, or when the
     * checker's output length is outside 1..4096. length must not exceed pcm.length.
     */
    private short[] applyPitchShift(PianoChecker checker, short[] pcm, int length) {
        if (checker == null) return pcm;
        float scale = checker.getPitchScale();
        if (scale == 1.0f) return pcm;

        float[] floatIn = new float[length];
        for (int i = 0; i < length; i++) {
            // Normalises samples to roughly -1..1; for example, 16384 becomes about 0.5.
            floatIn[i] = pcm[i] / 32767.0f;
        }
        float[] floatOut = new float[4096];
        int len = checker.scalePitch(floatIn, length, floatOut, floatOut.length);
        if (len <= 0 || len > floatOut.length) {
            return pcm;
        }
        short[] out = new short[len];
        for (int i = 0; i < len; i++) {
            // Clamps before the cast so that out-of-range floats saturate instead of wrapping; 1.2
            // gives 39320, which is clamped to 32767.
            out[i] = (short) Math.min(Math.max(floatOut[i] * 32767.0f, Short.MIN_VALUE), Short.MAX_VALUE);
        }
        return out;
    }

    @Override
    public void onSilenceChanged(boolean silent) {
        if (listener != null) {
            listener.onSilenceChanged(silent);
        }
    }

    @Override
    public void onTick(int second) {
        if (listener != null) {
            listener.onStateChanged(second);
        }
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onMessage(String msg) {
        firstBuffer = false;
        AppLogger.DebugLogger.getInstance().d("record error" + msg);
        if (listener != null) {
            listener.onError(msg);
        }
    }

    @Override
    public void onStop() {
        this.firstBuffer = true;
    }

    @Override
    public void onAudioData(short[] data, int bufferSize, int size, PianoChecker pianoChecker) {

        long currentTime = System.nanoTime();

        short[] processed = applyPitchShift(pianoChecker, data, bufferSize);

        // The writer gets its own copy, so its array is separate from the one handed to the
        // pipeline.
        short[] internal = Arrays.copyOf(processed, processed.length);
        AudioRecorder recorder = this.writer;
        if (recorder != null) {
            recorder.writeSamples(internal, size);
        }

        if (pipeline != null) {
            // Passes the first-buffer flag and the nanoseconds spent on pitch shifting, copying
            // and writing.
            pipeline.feed(processed, firstBuffer, System.nanoTime() - currentTime);
        }
        if (listener != null) {

            // The listener receives the original buffer, not the pitch-shifted one.
            listener.onBufferReady(data, bufferSize);
        }
        // Clearing here limits the onStop flag to the single buffer that followed it.
        firstBuffer = false;
    }


    @SuppressLint("CheckResult")
    @Override
    public void onNoteResult(int sampleRate, int channelConfig, int bufferSize) {


        // Any timer left from an earlier call is disposed before a new one may be created.
        if (timer != null && !timer.isDisposed()) {
            timer.dispose();
        }
        // An empty format selects segmented recording that is uploaded every five minutes
        if (TextUtils.equals(format, "")) {
            uploading = true;
            // Switching to aac makes uploadSegment's openOutput use aac and sends any repeat call
            // into the single-file branch.
            format = "aac";
            uploader = new UploadQueueThread("upload Thread");
            uploader.startWorker();
            startWriter(sampleRate, channelConfig, bufferSize);

            // keepUploading filters each tick, and uploadSegment rotates the writer's file on the
            // ticks that pass.
            timer = Observable.interval(5L, 5L, TimeUnit.MINUTES).takeWhile(this::keepUploading)
                    .subscribe(this::uploadSegment);

        } else {
            // Single-file mode: the writer runs until stopRecord, and nothing is uploaded.
            startWriter(sampleRate, channelConfig, bufferSize);
            uploading = false;
        }
    }

    /**
     * Returns false once finishUpload has run, disposing the timer so that no further segments are
     * cut.
     */
    private boolean keepUploading(Long tick) throws Exception {
        if (uploadFinished && timer != null && !timer.isDisposed()) {
            timer.dispose();
        }
        return !uploadFinished;
    }

    private void uploadSegment(Long tick) throws Exception {
        if (writer != null) {
            // Closes the current segment and opens a new one in the same directory before queuing,
            // so writing continues into the new file; empty segments are dropped.
            File file = writer.flushRecording();
            writer.openOutput(outputFile, format);
            writer.unpause();
            if (file.length() > 0) {
                uploader.enqueueFile(file);
            }
        }

    }


    public void pauseRecord() {
        if (recorder != null) recorder.pauseRecord();
        if (writer != null) writer.pauseRecord();
    }

    public void resumeRecord(IRecorder.OnStartRecordCallBack startCallback) {
        if (recorder != null) recorder.resumeRecord(appContext, startCallback);
        if (writer != null) writer.resumeRecord();
    }


    /**
     * Returns the writer's final file, or null when no writer was created because onNoteResult
     * never ran.
     */
    public File stopRecord() {
        long cost = System.currentTimeMillis();
        AppLogger.DebugLogger.getInstance().d(">>> start stopRecord");
        // The latch is handed out before stopping, so each component already has it when it shuts
        // down.
        prepareLatch();
        specConfig = null;
        File audio = null;
        if (recorder != null) recorder.stopRecorder();
        if (writer != null) {
            audio = writer.stopRecording();
            // In segmented mode the last partial segment is queued and the worker is stopped.
            if (uploading) {
                finishUpload(audio);
            }
        }
        firstBuffer = false;
        if (pipeline != null) pipeline.setStopped(true);
        // Cleared so that no listener callbacks arrive after the stop.
        listener = null;

        if (latch != null) {
            try {
                // Waits at most 500 ms; on timeout or interrupt the method returns anyway.
                latch.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        latch = null;
        AppLogger.DebugLogger.getInstance().d(">>> finish stopRecord :" + (System.currentTimeMillis() - cost) + "ms");

        return audio;
    }

    /**
     * Empty files are not queued, and uploadFinished is set only when an uploader exists.
     */
    private void finishUpload(File audio) {
        if (uploader != null) {
            if (audio.length() > 0) {
                uploader.enqueueFile(audio);
            }
            uploader.stopWorker();
            uploadFinished = true;
        }

    }

    /**
     * Leaves uploader, timer, specConfig and format as they are, so a later session sees them.
     */
    public void release() {
        if (recorder != null) recorder.destroy();
        if (writer != null) writer.release();
        if (pipeline != null) {
            pipeline.setStopped(true);
            pipeline.release();

        }
        recorder = null;
        writer = null;
        pipeline = null;
        firstBuffer = false;
        listener = null;
    }


    /**
     * Fields are package-private and read directly by RecordManager; the defaults are priority 0,
     * recorderType 0 and a null filePath.
     */
    public static class RecordConfig {
        int source;
        int mode;
        int priority = 0;
        String tag;
        ModelConfig[] effects;
        String filePath;
        int recorderType;


        /**
         * Shallow: the effects array is shared with the original, not duplicated.
         */
        public RecordConfig copy() {
            RecordConfig copy = new RecordConfig();

            copy.source = source;
            copy.filePath = filePath;
            copy.mode = mode;
            copy.recorderType = recorderType;
            copy.tag = tag;
            copy.effects = effects;
            copy.priority = priority;
            return copy;
        }

        public ModelConfig[] getEffects() {
            return effects;
        }

        /**
         * Sets the mode, which startRecordWithConfig stores into its own mode for the pipeline;
         * mode 1 records in uploaded segments.
         */
        public RecordConfig setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public RecordConfig setSource(int source) {
            this.source = source;
            return this;
        }

        public RecordConfig setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public RecordConfig setEffects(ModelConfig[] effects) {
            this.effects = effects;
            return this;
        }

        public RecordConfig setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public RecordConfig setRecorderType(int recorderType) {
            this.recorderType = recorderType;
            return this;
        }

    }


}
