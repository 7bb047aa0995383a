/*
 * Turns incoming MIDI messages into note events for a web page while driving the RecordManager
 * audio engine. The bridge passed in is both the target for page scripts and the RecordView that
 * is told about saved files. prepareRecording must run first: after a 200 ms main-thread delay it
 * resets the note clock, creates the track list and starts the engine with this object as
 * listener. Engine events are handed to SpecXEventDispatcher, and MIDI bytes go through
 * processMidi, which acts only while recording is true.
 */
package com.lanlatro.aipeilian.i;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanlatro.aipeilian.bean.IRecorder;
import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.bean.TrackBean;
import com.lanlatro.aipeilian.h.FeatureFlags;
import com.lanlatro.aipeilian.midi_support.listener.MidiDataListener;
import com.lanlatro.aipeilian.recorder.ModelConfig;
import com.lanlatro.aipeilian.recorder.RecordManager;
import com.lanlatro.aipeilian.recorder.SpecXEventDispatcher;
import com.lanlatro.aipeilian.recorder.SpecXListener;
import com.lanlatro.aipeilian.recorder.WebRecorderBridge;
import com.lanlatro.classroom.Reader;
import com.lanlatro.classroom.Tracker;

import app.common.AppLogger.DebugLogger;
import app.common.NoteTracker;
import app.common.ThrowableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RecordSession implements RecordController, SpecXListener, MidiDataListener {

    /**
     * Obtained from RecordManager.getInstance; onDestroy both stops and releases it.
     */
    protected final RecordManager recorderEngine;
    protected WebRecorderBridge callback;
    /**
     * Gate for processMidi; beginRecording and startRecordingNow set it, while stopRecording,
     * stopAndGetFile and onDestroy clear it.
     */
    protected boolean recording = false;
    /**
     * Released notes in arrival order; null until startRecordingNow, and set back to null by
     * onDestroy or by a failed JSON build.
     */
    private ArrayList<TrackBean> tracks;


    /**
     * Position of the current MIDI event, counted in 32 ms steps from the first accepted note.
     */
    private int position = 0;
    /**
     * Wall-clock milliseconds of the first accepted note; the base for position.
     */
    private long firstDownTime = 0;
    protected final Context appContext;
    /**
     * Selects the MIDI path in processMidi: 1 matches note-ons through Reader, and any other
     * value tracks presses and releases through NoteTracker.
     */
    protected final int mode;
    /**
     * Switched by ReceiveModeManager; while false, onSingleMessage drops every message.
     */
    protected boolean midiInputEnabled = true;
    /**
     * True until the first accepted note; startRecordingNow sets it again, so each session's clock
     * restarts at 0.
     */
    private boolean isFirstNote = true;
    /**
     * Runs the delayed start of prepareRecording; onDestroy drops a start still pending.
     */
    private final Handler startHandler = new Handler(Looper.getMainLooper());


    /**
     * Only the application context is kept, so the session holds no Activity.
     */
    protected RecordSession(Context context, WebRecorderBridge callback, int recordMode) {
        appContext = context.getApplicationContext();
        this.callback = callback;
        this.recorderEngine = RecordManager.getInstance(context);
        this.mode = recordMode;
    }

    /**
     * Resumes a paused engine; the recording flag is set even when there is no engine.
     */
    @Override
    public void beginRecording(IRecorder.OnStartRecordCallBack callBack) {
        recording = true;
        if (recorderEngine != null) {
            recorderEngine.resumeRecord(callBack);
        }
    }

    @Override
    public void stopRecording() {
        recording = false;
        if (recorderEngine != null) {
            recorderEngine.pauseRecord();
        }
    }

    /**
     * Builds an array of [pitch, indice, duration] triples; one note of pitch 60 at step 3 lasting
     * 12 gives "[[60,3,12]]". It returns null when there are no tracks, and a failure logs the
     * error and drops the list, so later calls also return null.
     */
    @Override
    public String getTrackJson() {
        String res = null;
        if (tracks != null && tracks.size() > 0) {
            try {
                JSONArray resArray = new JSONArray();
                for (int i = 0; i < tracks.size(); i++) {
                    JSONArray array = new JSONArray();
                    TrackBean trackbean = tracks.get(i);
                    array.put(trackbean.pitch);
                    array.put(trackbean.indice);
                    array.put(trackbean.duration);
                    resArray.put(array);
                }
                res = resArray.toString();
            } catch (Exception e) {
                DebugLogger.getInstance().d(ThrowableUtils.getRootCauseMessage(e));
                tracks = null;
            }
        }
        return res;
    }

    /**
     * Sends a press to Tracker and passes any non-empty result to the page as
     * callbackNextTickForRepeat.
     */
    private void dispatchTrackEvent(TrackBean trackBean) {
        String res = Tracker.track(new int[]{trackBean.pitch}, new int[]{trackBean.indice});
        DebugLogger.getInstance().d(res);
        if (!TextUtils.isEmpty(res)) {
            callback.evaluateScript("callbackNextTickForRepeat", res);
        }
    }

    /**
     * Stops and then releases the engine, and clears the tracks and the position.
     */
    @Override
    public void onDestroy() {
        recording = false;
        if (recorderEngine != null) {
            recorderEngine.stopRecord();
            recorderEngine.release();
        }
        tracks = null;
        position = 0;
        startHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void reset() {

    }

    /**
     * The mode and path arguments are not used. The start runs on the main looper 200 ms later
     * with the session's own mode, so recording has not begun when this method returns.
     */
    @Override
    public void prepareRecording(int mode, String path, IRecorder.OnStartRecordCallBack callBack) {
        startHandler.postDelayed(()-> startRecordingNow(callBack), 200);
    }

    /**
     * The callback gets code 1 before the engine starts; the engine source is 1 when the OTG flag
     * is on and 0 otherwise.
     */
    private void startRecordingNow(IRecorder.OnStartRecordCallBack callBack) {
        recording = true;
        isFirstNote = true;
        tracks = new ArrayList<>();
        if (callBack != null) {
            callBack.onCallBack(1, "");
        }
        boolean midiOtg = FeatureFlags.isMidiOtgEnabled(appContext);
        int sourceType = midiOtg ? 1 : 0;
        recorderEngine.startRecord(sourceType, mode, this, null, null);
    }

    @Override
    public void preload() {

    }

    /**
     * Engine events are forwarded to SpecXEventDispatcher with this session as the target.
     */
    @Override
    public void onStateChanged(int state) {
        SpecXEventDispatcher.onState(this, state);
    }

    @Override
    public void onPositionChanged(long position) {
        SpecXEventDispatcher.onPosition(this, position);
    }

    @Override
    public void onSeekRange(long startFrame, long endFrame) {
        SpecXEventDispatcher.onRange(this, startFrame, endFrame);
    }

    @Override
    public void onSpectrum(long value, float[][] value1, long value2, long value3, long value4, long value5) {


    }

    @Override
    public void onEvents(List<SpecXEvent> events) {

    }

    /**
     * Reaches the bridge through its RecordView interface.
     */
    @Override
    public void onFileSaved(File file) {
        RecordView view = callback;
        if (view != null) {
            view.onFileSaved(file);
        }
    }

    @Override
    public void onBufferReady(short[] data, int samples) {
        SpecXEventDispatcher.onBuffer(this, data, samples);
    }

    @Override
    public void onSilenceChanged(boolean isSilent) {
        SpecXEventDispatcher.onSilence(this, isSilent);
    }

    @Override
    public void onStatus(int code, String message) {
        SpecXEventDispatcher.onFail(this, code, message);
    }

    @Override
    public void onStarted() {
        SpecXEventDispatcher.onStart(this);
    }

    @Override
    public void onStats(long value, long value1, long value2, long value3, long value4) {
        SpecXEventDispatcher.onStats(this, value, value1, value2, value3, value4);
    }

    @Override
    public void onError(String message) {
        SpecXEventDispatcher.onMessage(this, message);
    }

    @Override
    public void onResultReady(int inferenceMs, long frameOrOffset, ModelConfig payload) {
        SpecXEventDispatcher.onResult(this, inferenceMs, frameOrOffset, payload);
    }

    /**
     * 停止录音 返回文件
     */
    @Override
    public File stopAndGetFile() {
        recording = false;
        if (recorderEngine != null) {
            File recordedFile = recorderEngine.stopRecord();
            if (recordedFile != null) {
                return recordedFile;
            }
        }
        return null;
    }

    @Override
    public long getDuration(File file) {
        return 0;
    }

    /**
     * Offset, count and timestamp are ignored: the whole array is used and stamped with the
     * current wall clock, so positions reflect arrival time.
     */
    @Override
    public void onMidiData(byte[] data, int offset, int count, long timestamp) {
        if (!midiInputEnabled) return;
        processMidi(data, System.currentTimeMillis());
    }

    protected void processMidi(byte[] midiBytes, long time) {
        if (!recording) {
            return;
        }
        // Before the first accepted note the position is 0; 100 ms after that note it is 100 / 32
        // = 3.
        if (isFirstNote) {
            position = 0;
        } else {
            // elapsed time since the first note, in 32 ms steps
            position = (int) ((time - firstDownTime) / 32L);
        }

        // The last three bytes are read as status, pitch and velocity, so leading bytes are
        // tolerated. Status 144, pitch 60 and velocity 100 passes; status 128 or velocity 0 is
        // dropped.
        if (mode == 1) {
            if (midiBytes.length < 3) {
                return;
            }
            int midiPitch = midiBytes[midiBytes.length - 2] & 0xFF;
            int noteState = midiBytes[midiBytes.length - 3] & 0xFF;
            int velocity = midiBytes[midiBytes.length - 1] & 0xFF;
            // only note-on (0x90-0x9F) with non-zero velocity within the 88-key range
            if (!(noteState >= 144 && noteState <= 159 && velocity != 0 && midiPitch >= 21 && midiPitch <= 108)) {
                return;
            }
            int[] pitchNums = new int[1];
            pitchNums[0] = midiPitch;
            int[] endsArr = new int[1];
            endsArr[0] = position;
            // The clock starts only after filtering, so rejected messages never set firstDownTime.
            if (isFirstNote) {
                //第一个录音相对位置都是从0值开始的
                firstDownTime = time;
                isFirstNote = false;
            }
            // Reader.match gets the pitch and its step; a non-empty reply is turned into a string
            // and sent to callbackPitchMatchResult.
            byte[] matchResult = Reader.match(pitchNums, endsArr);
            if (matchResult != null && matchResult.length > 0) {
                String response = new String(matchResult);
                if (callback != null) {
                    callback.evaluateScript("callbackPitchMatchResult", response);
                }
            }


        } else {
            // A null result means the message is not used; a duration of 0 marks a press, and
            // anything else marks a release.
            TrackBean trackBean = NoteTracker.parseMidiEvent(midiBytes, position);

            if (trackBean != null) {
                if (trackBean.duration == 0) {
                    //0.如果是按键信息则发送
                    dispatchTrackEvent(trackBean);
                    if (isFirstNote) {
                        firstDownTime = time;
                        isFirstNote = false;
                    }

                } else {
                    //1.如果是抬起信息则追加至tracks
                    DebugLogger.getInstance().d("firstDownTime=" + firstDownTime + "time=" + time + "isOtg=" + midiInputEnabled + "/" + trackBean.toString());
                    // Before startRecordingNow and after onDestroy the list is null, so releases
                    // arriving then are lost.
                    if (tracks != null) {
                        tracks.add(trackBean);
                    }
                }
            }
        }

    }


}
