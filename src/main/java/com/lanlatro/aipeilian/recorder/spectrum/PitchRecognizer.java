/*
 * Turns streamed PCM audio into pitch events with one or more TensorFlow Lite models. feed, on the
 * caller's thread, timestamps each block and queues it in chunkQueue; workerLoop, run by start on
 * its own HandlerThread, scales chunks to floats, appends SpecX mel values to frameBuffer, and
 * drainWindows slides overlapping windows over them, skipping silent windows and, when the backlog
 * is large, inference. Each window goes to every interpreter through jobExecutor, and results
 * reach the listener and, unless mode is 1, the subclass's processFrame via collectEvents. init
 * must succeed before inference runs; setStopped(true) ends the loop and release closes the
 * models.
 */
package com.lanlatro.aipeilian.recorder.spectrum;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.recorder.ModelConfig;
import com.lanlatro.aipeilian.recorder.SpecXConfig;
import com.lanlatro.aipeilian.recorder.SpecXListener;
import com.lanlatro.aipeilian.recorder.jobs.JobExecutor;
import com.lanlatro.aipeilian.recorder.jobs.JobExecutorFactory;
import com.lanlatro.aipeilian.recorder.jobs.TensorJob;
import com.lanlatro.aipeilian.recorder.jobs.ThreadPool;
import com.lanlatro.classroom.SpecX;

import app.common.AppLogger;
import app.common.StopWatch;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import org.tensorflow.lite.Interpreter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public abstract class PitchRecognizer {


    /**
     * Per-model configs kept by init; onPredictDone passes the entry matching a result's index to
     * the listener.
     */
    private ModelConfig[] modelConfigs;

    /**
     * Key from init, passed unchanged to every jobExecutor.execute call.
     */
    private int jobKey;

    private Handler handler;
    private HandlerThread handlerThread;

    private SpecXListener listener;
    private Interpreter[] interpreters;
    private TensorJob[] tensorJobs;
    private JobExecutor<float[][]> jobExecutor;
    private Scheduler scheduler;
    protected SpecXConfig config;

    /**
     * Set by start; the value 1 suppresses event extraction, so only onSpectrum reports results.
     */
    private int mode;

    /**
     * Shared scratch array: SpecX.melspec writes new values into it, then fillMelFrame overwrites
     * it with the next full window, so those two uses must stay in that order.
     */
    protected float[] melFrame;
    protected float[] validSpec;
    protected int melLength;
    /**
     * Spectrum index of the current window; starts at the left padding column count and advances
     * by getValidColNum for every window, including skipped ones.
     */
    protected long currentIdx = 0;
    private long melspecMillis;

    private long lastRunTime;

    private long postProcessTime;

    private long currentPosition;

    /**
     * Mel values waiting to be windowed; starts at 16000 * 5 floats and grows on demand.
     */
    private FloatRingBuffer frameBuffer = new FloatRingBuffer(16000 * 5);

    private boolean stopped = false;

    /**
     * Monitor for the worker's wait and the notify sent by feed and setStopped.
     */
    private final Object lock = new Object();

    private boolean badPerformanceReported = false;
    private int totalLen = 0;
    /**
     * One entry per fed chunk with its start timestamp and cumulative sample count, read by
     * timestampForSample.
     */
    private List<Map<String, Long>> timeline = new ArrayList<>();
    private long lastTimestamp = 0;
    /**
     * When nonzero, reset turns off silence detection.
     */
    private int muteOverride = 0;
    private ChunkQueue chunkQueue = new ChunkQueue();

    private CountDownLatch quitLatch;

    public PitchRecognizer(SpecXConfig cfg, SpecXListener listener) {
        this.config = cfg;
        if (this.config == null) {
            this.config = new SpecXConfig();
        }
        setListener(listener);
    }

    /**
     * Walks only the unpadded rows and hands every pitch probability to processFrame; e.g. leftPad
     * 2, rightPad 2 and 10 rows give t = 2..7, reported as columns 0..5, and probability index p
     * becomes pitch p + 21.
     */
    private List<SpecXEvent> collectEvents(float[][] spec) {
        int leftPad = config.getLeftSpecPaddingColNum();
        int rightPad = config.getRightSpecPaddingColNum();
        List<SpecXEvent> events = new ArrayList<>();
        for (int t = leftPad; t < spec.length - rightPad; t += 1) {
            float[] probs = spec[t];
            for (int p = 0; p < probs.length; p++) {
                int pitch = p + 21;
                processFrame(spec, pitch, t - leftPad, probs[p], events);
            }
        }
        return events;
    }

    /**
     * Sizes melFrame to a whole window and validSpec to the per-window step; returns false only
     * when config is missing.
     */
    private boolean prepareBuffers() {
        if (config == null) {
            return false;
        }
        currentIdx = config.getLeftSpecPaddingColNum();
        melFrame = new float[config.getSpecTotalLength()];
        melLength = config.getSpecTotalLength();
        validSpec = new float[config.getValidSpecLength()];
        return true;
    }

    /**
     * Returns true to make drainWindows skip inference for the window; the status itself reaches
     * the listener only once, through reportBadPerformance.
     */
    private boolean checkPerformance(int specXBufferSize) {
        // 20 or more chunks queued at once means processing can't keep up
        if (specXBufferSize >= 20) {
            reportBadPerformance();
            AppLogger.DebugLogger.getLogger().d("SND bad performance!!!!!!" + specXBufferSize);
            return true;
        }
        return false;
    }

    /**
     * Per-model completion: forwards the index, runTime and, when the index is in range, that
     * model's config to the listener.
     */
    private void onPredictDone(long predictSpecIdx, int index, float[][] o, long runTime) {
        SpecXListener listener = this.listener;
        ModelConfig config1 = null;
        if (listener != null) {
            if (modelConfigs != null && modelConfigs.length > index) {
                config1 = modelConfigs[index];
            }
            listener.onResultReady(index, runTime, config1);
        }
        AppLogger.DebugLogger.getLogger().d(String.format("执行结束  predictSpecIdx:%s index:%d, runTime:%s, currentThread:%s", predictSpecIdx, index, runTime, Thread.currentThread().getName()));
    }

    /**
     * Runs once all models for a window have finished: publishes the start time, computes the
     * delay up to currentFrameTime, post-processes each model's output, then adds the milliseconds
     * spent doing so and recycles the jobs.
     */
    private void onMultiInputDone(long predictSpecIdx, long lastRunForMultipleInputsTime, long currentFrameTime, List list) {
        if (listener != null) {
            listener.onPositionChanged(lastRunForMultipleInputsTime);
        }
        // Stored before the loop because postProcess passes lastRunTime and postProcessTime to
        // onSpectrum, so the listener sees the delay without the post-processing time added below.
        lastRunTime = lastRunForMultipleInputsTime;
        postProcessTime = currentFrameTime - lastRunForMultipleInputsTime;
        long startTfListTime = System.nanoTime();
        if (list != null) {
            for (Object object : list) {
                float[][] o = (float[][]) object;
                postProcess(predictSpecIdx, o);
            }
        }
        postProcessTime += (System.nanoTime() - startTfListTime) / 1000000;
        AppLogger.DebugLogger.getLogger().d(String.format("执行结束  predictSpecIdx:%s lastRunForMultipleInputsTime:%s, lastAfterTfLiteProcessTime:%s, currentThread:%s", predictSpecIdx, lastRunTime, postProcessTime, Thread.currentThread().getName()));
        releaseTensorJobs();
    }

    /**
     * notify must be called while holding lock's monitor, or Java throws
     * IllegalMonitorStateException; it wakes one waiting worker.
     */
    private void wakeWorker() {
        try {
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null outputs are logged and dropped; otherwise the raw probabilities go to onSpectrum with
     * the latest timing figures, and events are extracted unless mode is 1.
     */
    private void postProcess(long predictSpecIdx, float[][] o) {
        if (o == null) {
            AppLogger.DebugLogger.getLogger().e(String.format("############################## 执行postProcessing predictSpecIdx:%s currentThread:%s o == null ##############################", predictSpecIdx, Thread.currentThread().getName()));
            return;
        }
        if (listener != null) {
            listener.onSpectrum(predictSpecIdx, o, melspecMillis, lastRunTime, currentPosition, postProcessTime);
        }
        if (mode != 1) {
            sendResult(o);
        }
    }

    /**
     * Handles one queued chunk: scales its samples, records timing, extends the mel stream and
     * runs every window that has become complete.
     */
    private void feedChunk(AudioChunk chunk, int specXBufferSize) {
        lastTimestamp = chunk.getStartMillis();
        int size = chunk.getSamples().length;
        float[] samples = new float[size];
        for (int i = 0; i < size; i++) {
            // Dividing by 32767 maps 16-bit samples to about -1..1; e.g. 16384 becomes about 0.5.
            samples[i] = chunk.getSamples()[i] * 1.0f / 32767;
        }
        totalLen += samples.length;
        // Drops the oldest entry once more than 256 are held, so the timeline holds at most 257
        // entries.
        if (timeline.size() > 256) {
            timeline.remove(0);
        }
        Map<String, Long> info = new HashMap<>();
        info.put("timestamp", lastTimestamp);
        // Cumulative count including this chunk; e.g. after two chunks of 1600 samples, the second
        // entry records 3200.
        info.put("totalLen", (long) totalLen);
        timeline.add(info);

        long l = System.nanoTime();
        int melspecPos = SpecX.melspec(samples, samples.length, melFrame, melLength);
        // Elapsed nanoseconds divided by 1000000 gives the milliseconds spent in melspec.
        melspecMillis = (long) ((System.nanoTime() - l) * 1.0f / 1000000);
        if (listener != null) {
            listener.onSeekRange(l, System.nanoTime());
        }
        // Only a positive count of values written into melFrame is queued; melFrame is overwritten
        // by the windows drained next.
        if (melspecPos > 0) {
            frameBuffer.write(melFrame, 0, melspecPos);
        }
        drainWindows(specXBufferSize);
        // Set after draining, so windows completed by this chunk are reported with the previous
        // chunk's position.
        currentPosition = chunk.getPosition();
    }

    /**
     * Copies a full window into melFrame without consuming it, then consumes only
     * getValidSpecLength floats, so consecutive windows overlap; e.g. a total of 10 and a valid
     * length of 6 make each window share its last 4 values with the next. Returns the window
     * length, or 0 while too little is stored.
     */
    private int fillMelFrame() {
        if (config == null) {
            return 0;
        }
        int melspecTotalLength = config.getSpecTotalLength();
        if (frameBuffer.getSize() >= melspecTotalLength) {
            int size = frameBuffer.peek(melFrame, 0, melspecTotalLength);
            if (size != melspecTotalLength) {
                return 0; // wait for enough
            } else {
                frameBuffer.read(validSpec, 0, config.getValidSpecLength(), false);
                return size;
            }
        }
        return 0;
    }

    private void releaseTensorJobs() {
        if (tensorJobs != null) {
            for (TensorJob job : tensorJobs) {
                TensorJob.recycle(job);
            }
        }
    }

    /**
     * Runs on the HandlerThread until stopped: waits for chunks while items is empty and feeds
     * each chunk in order. On exit it resets state, quits its thread and releases anyone waiting
     * on quitLatch.
     */
    private void workerLoop() {
        try {
            AppLogger.DebugLogger.getLogger().d("thread name: " + Thread.currentThread());
            // reset also sets stopped to false, so only a setStopped(true) made after this point
            // ends the loop.
            reset();
            while (!stopped) {
                List<AudioChunk> specXData = chunkQueue.getItems();
                synchronized (lock) {
                    if (specXData.isEmpty()) {
                        // Checked under the lock that feed and setStopped notify with, so a chunk
                        // or stop sent since the loop's checks is not waited past.
                        if (chunkQueue.getPendingSize() == 0 && !stopped) lock.wait();
                        // After a notify, swap publishes the chunks added by feed as the new items
                        // list.
                        chunkQueue.swap();
                    }
                }

                // The batch size is passed to checkPerformance for every window the batch
                // produces.
                int specXBufferSize = specXData.size();
                for (AudioChunk item : specXData) {
                    feedChunk(item, specXBufferSize);
                }
                specXData.clear();

                // if new chunks happen between last loop and here
                if (chunkQueue.getPendingSize() > 0) {
                    chunkQueue.swap();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<AudioChunk> specXData = chunkQueue.getItems();
        int size = specXData != null ? specXData.size() : 0;
        AppLogger.DebugLogger.getLogger().d("specXData size:" + size);
        // Clears the queues and native state so a later start begins fresh.
        reset();
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // Counted down once and then dropped, so a later exit does not touch it.
        if (quitLatch != null) {
            quitLatch.countDown();
            quitLatch = null;
        }
        AppLogger.DebugLogger.getLogger().d("RtAudioRunnable quit!!");
    }

    /**
     * Each full window either runs inference, is skipped as silent, or is skipped because its
     * batch held 20 or more chunks; currentIdx advances by getValidColNum in all three cases.
     * Without models it returns after the window has already been consumed.
     */
    private void drainWindows(int specXBufferSize) {
        //we are going to fill our mel frame no matter how much data we need to drain
        while (fillMelFrame() > 0) {

            if (interpreters == null) {
                return;
            }
            if (checkPerformance(specXBufferSize)) {
                AppLogger.DebugLogger.getLogger().e("is bad performance ignore!!! idx: " + currentIdx);
                if (listener != null) {
                    listener.onStats(currentIdx, melspecMillis, lastRunTime, postProcessTime, currentPosition);
                }
            } else {
                if (SpecX.isMute(melFrame, melFrame.length)) {
                    AppLogger.DebugLogger.getLogger().d("SND: It's silent time! ignore!!! idx: " + currentIdx);
                } else {
                    runInference(currentIdx);
                }
            }
            currentIdx += config.getValidColNum();
        }
    }

    /**
     * Sends status -1 to the listener at most once per instance; reset does not clear the flag.
     */
    private void reportBadPerformance() {
        //don't report too many times
        if (badPerformanceReported) {
            return;
        }
        badPerformanceReported = true;

        SpecXListener listener = this.listener;
        if (listener != null) {
            listener.onStatus(-1, "您的设备上琴声识别性能较低，可导致识别率降低");
        }
    }

    /**
     * Wakes the worker so that a loop blocked in wait sees the new flag.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        wakeWorker();
    }

    public void setConfig(SpecXConfig config) {
        this.config = config;
    }

    public void setListener(SpecXListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the thread and handler only once, then posts message 0x111, whose handling runs
     * workerLoop on that thread; the loop occupies the thread until stopped.
     */
    public void start(int mode) {
        this.mode = mode;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("SpecX Thread");
            handlerThread.start();
        }
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0x111) {
                        workerLoop();
                    }
                }
            };
        }
        handler.sendEmptyMessage(0x111);
    }

    /**
     * Helper for subclasses: builds an event with fixed velocity 90 and note status 1, keeps only
     * the low 8 bits of pitch, and logs the delay between now and timestamp.
     */
    protected void addEvent(int pitch, int col, int endCol, long timestamp, float prob, List<SpecXEvent> events) {
        SpecXEvent event = new SpecXEvent();
        event.pitch = (byte) (pitch & 0xFF);
        event.velocity = 90;
        event.noteStatus = 1;
        event.time = col;
        event.prob = prob;
        event.timestamp = timestamp;
        events.add(event);
        long sendTime = System.currentTimeMillis();

        AppLogger.DebugLogger.getLogger().d("------> SND: send pitch:" + pitch + " prob:" + prob + " timestamp: " + timestamp + " delta: " + (sendTime - timestamp));
    }

    /**
     * Back-dates the chunk by its duration at 16000 samples per second (1600 samples gives now
     * minus 100 ms; integer math turns 100 samples into 6 ms), then queues it and wakes the
     * worker.
     */
    public void feed(short[] samples, boolean first, long position) {
        long startMillis = System.currentTimeMillis() - samples.length * 1000 / 16000;
        AudioChunk item = new AudioChunk(samples, startMillis, first, position);
        chunkQueue.add(item);
        wakeWorker();
    }


    /**
     * Estimates the capture time of a spectrum column by interpolating between recorded chunk timestamps.
     */
    protected long timestampForSample(long sampleIndex) {
        if (timeline.size() == 0) {
            return 0;
        }
        // sampleIndex is scaled by 512 so it can be compared with the cumulative sample counts in
        // timeline.
        long frameLen = 512;
        double num = sampleIndex * frameLen;
        int start = 0;
        int end = timeline.size() - 1;
        // Binary search for the first entry whose cumulative count reaches num, stopping early on
        // an exact match.
        while (start <= end) {
            int pos = (start + end) / 2;
            if (pos >= timeline.size()) {
                return 0;
            }
            Map<String, Long> entry = timeline.get(pos);
            if (entry.get("totalLen") > num) {
                end = pos - 1;
            } else if (entry.get("totalLen") == num) {
                start = pos;
                break;
            } else {
                start = pos + 1;
            }
        }
        if (timeline.size() == 0) {
            return 0;
        }
        // Past the last entry, the last two entries are used to extrapolate.
        if (start >= timeline.size()) {
            start = timeline.size() - 1;
        }
        Map<String, Long> timeBase = timeline.get(start);
        double timebaseTs = timeBase.get("timestamp");
        double timebaseTotalLen = timeBase.get("totalLen");
        double prevTimebaseTs = timebaseTs;
        double prevTimebaseTotalLen = timebaseTotalLen;
        // With start at 0 there is no earlier entry, so both deltas are zero and the method
        // returns 0.
        if (start > 0) {
            Map<String, Long> prevTimeBase = timeline.get(start - 1);
            prevTimebaseTs = prevTimeBase.get("timestamp");
            prevTimebaseTotalLen = prevTimeBase.get("totalLen");
        }
        double timeDelta = timebaseTs - prevTimebaseTs;
        double totalDelta = timebaseTotalLen - prevTimebaseTotalLen;
        if (totalDelta <= 0 || timeDelta <= 0) {
            return 0;
        }
        // E.g. entries (1000, 1600) and (1100, 3200) with sampleIndex 4: num is 2048, factor 100 /
        // 1600 = 0.0625, and the result is 1000 + 448 * 0.0625 = 1028.
        double factor = timeDelta / totalDelta;
        double sampleDelta = num - prevTimebaseTotalLen;
        return (long) (prevTimebaseTs + sampleDelta * factor);
    }


    /**
     * Builds one interpreter per model, applying its thread count only when positive; fields are
     * assigned only after every interpreter is created, and any exception yields false. Must
     * succeed before windows reach runInference.
     */
    public boolean init(int key, ModelConfig[] configs) {
        if (configs == null) {
            return false;
        }
        try {
            if (!prepareBuffers()) {
                return false;
            }
            int size = configs.length;
            Interpreter[] interpreterList = new Interpreter[size];
            for (int i = 0; i < configs.length; i++) {
                Interpreter.Options options = new Interpreter.Options();
                int num_threads = configs[i].getNumThreads();
                if (num_threads > 0) options.setNumThreads(num_threads);
                Interpreter interpreter = new Interpreter(configs[i].getModelBuffer(), options);
                interpreterList[i] = interpreter;
            }
            AppLogger.DebugLogger.getLogger().d(">> modelConfigs:" + Arrays.toString(configs));
            this.modelConfigs = configs;
            this.jobKey = key;
            this.interpreters = interpreterList;
            // Slots refilled for each window by runInference and handed to jobExecutor together.
            this.tensorJobs = new TensorJob[size];
            this.scheduler = Schedulers.from(new ThreadPool(size).getExecutor());

            return true;
        } catch (Exception e) {
            AppLogger.DebugLogger.getLogger().d(e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prepares one job per model and submits them as one batch; per-model completions go to
     * onPredictDone and the batch completion goes to onMultiInputDone, both tagged with
     * predictSpecIdx.
     */
    protected void runInference(long predictSpecIdx) {
        if (interpreters == null) return;

        for (int i = 0; i < interpreters.length; i++) {
            // Each job gets its own copy because melFrame is overwritten by the next window.
            Object[] melFrames = new Object[]{Arrays.copyOf(melFrame, melFrame.length)};
            int colNum = config.getSpecColNum();
            // Output shape is getSpecColNum rows of 88 probabilities each, the layout
            // collectEvents walks.
            float[][] probs = new float[colNum][88];
            tensorJobs[i] = TensorJob.obtain(interpreters[i], melFrames, probs);
        }
        if (jobExecutor == null) {
            // Created on the first inference and kept until release.
            jobExecutor = JobExecutorFactory.create(1, interpreters.length);
        }
        jobExecutor.execute(jobKey, (index, resultArray, startPredictTime) -> {
            onPredictDone(predictSpecIdx, index, resultArray, startPredictTime);
        }, (startTime, nowTime, result) -> {
            onMultiInputDone(predictSpecIdx, startTime, nowTime, result);
        }, scheduler, tensorJobs);
    }

    protected abstract void processFrame(float[][] ret, int pitch, int col, float prob, List<SpecXEvent> events);

    /**
     * Stops the thread, using quitSafely where the platform provides it, releases and drops the
     * executor (a later inference creates a new one) and closes every interpreter; nulling
     * interpreters makes later windows skip inference.
     */
    public void release() {
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
        if (jobExecutor != null) {
            jobExecutor.release();
        }
        jobExecutor = null;
        handlerThread = null;
        handler = null;
        listener = null;
        if (interpreters != null) {
            for (Interpreter interpreter : interpreters) {
                interpreter.close();
            }
            interpreters = null;
        }
    }

    /**
     * Called at the start and end of workerLoop: clears native, queue, buffer and timeline state
     * and restores currentIdx to the left padding.
     */
    protected void reset() {
        try {
            SpecX.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopped = false;
        if (chunkQueue != null) {
            chunkQueue.clear();
        }
        if (frameBuffer != null) {
            frameBuffer.clear();
        }
        totalLen = 0;
        timeline.clear();
        currentIdx = config.getLeftSpecPaddingColNum();
        AppLogger.DebugLogger.getLogger().d("SND: idleMode: " + config.isEnabled() + " idleLimit:" + config.getMinDb());

        // A nonzero muteOverride turns silence detection off and passes -1000 as the limit;
        // otherwise config decides both.
        boolean enabled = muteOverride == 0 && config.isEnabled();
        int limit = muteOverride != 0 ? -1000 : config.getMinDb();
        SpecX.muteReset(enabled, limit);
    }

    /**
     * Extracts events from one model's output and forwards them only when at least one was
     * produced.
     */
    protected void sendResult(float[][] resultProbArray) {
        StopWatch.start("sendProbResult");
        List<SpecXEvent> events = collectEvents(resultProbArray);
        if (events.size() == 0) {
            return;
        }
        StopWatch.logElapsed();
        if (listener != null) {
            StopWatch.start("onSpecXData");
            listener.onEvents(events);
            StopWatch.logElapsed();
        }
    }

    /**
     * workerLoop counts this down once when it exits, letting a caller wait for the loop to
     * finish.
     */
    public void setQuitLatch(CountDownLatch cdl) {
        this.quitLatch = cdl;
    }
}
