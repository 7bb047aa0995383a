/*
 * Connects a web page to native code in both directions. The page posts JSON envelopes through
 * postMessage, which are parsed into JsMessage objects and routed by their "key" to a
 * host-supplied NativeActions implementation. Native results go back through callJs, which always
 * runs on the main thread and invokes a named JavaScript function through the weakly held
 * AgentWebX5. Music-sheet messages carry an encrypted ground-truth payload that is decrypted and
 * renamed, then passed either to Reader or to TrackUtils, depending on receiveMode. Pitch results
 * reach the page through onPitchMatched and filterAndTrack, and setRecordStopped turns off the
 * per-tick callbacks once recording ends.
 */
package com.lanlatro.x5_webview;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.Lifecycle;

import com.just.agentwebX5.AgentWebX5;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.lanlatro.aipeilian.afiletool.ts.TTSPlayer;
import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.bean.TrackResultBean;
import com.lanlatro.aipeilian.crypto.AesCipher;
import com.lanlatro.aipeilian.midi_support.MidiMessage;
import com.lanlatro.classroom.Reader;
import com.lanlatro.classroom.Tracker;
import com.lanlatro.x5_webview.bean.AuditionData;
import com.lanlatro.x5_webview.bean.CallJsResultArgs;
import com.lanlatro.x5_webview.bean.ClassIdResultArgs;
import com.lanlatro.x5_webview.bean.GroudChordBean;
import com.lanlatro.x5_webview.bean.MusicSheetParsingResultBean;
import com.lanlatro.x5_webview.musicbridge.TrackUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.uber.autodispose.AutoDispose;
import app.common.AppLogger;
import app.common.StopWatch;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizeJsInterface {
    private static final String TAG = "RecognizeJsInterface";
    /**
     * disposePending disposes and clears this at the start of every callJs and again in release.
     */
    private Disposable pendingDisposable;
    /**
     * Bound to the main looper so that runOnMain can move JavaScript calls off background threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the bridge does not keep the web view alive; release sets it to null, and
     * after that callJs returns without doing anything.
     */
    private WeakReference<AgentWebX5> webViewRef;
    private Gson gson;
    /**
     * Holds subscriptions made when no lifecycle scope applies; release calls clear() on it.
     */
    private final CompositeDisposable disposables;
    /**
     * While true, quickCallJsNow drops the callbackPitchMatchResult and callbackNextTickForRepeat calls;
     * all other methods still go through.
     */
    private boolean recordStopped;
    /**
     * A value of 1 sends ground truth to Reader; any other value sends it to
     * TrackUtils.sendTrackingInfo.
     */
    private int receiveMode;
    /**
     * Filled on the first sheet message that finds it empty, then reused for every later
     * decryption; getCipherKey exposes it.
     */
    private String cipherKey;
    private boolean initialized;


    private NativeActions nativeActions;
    private final Lifecycle lifecycleOwner;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * lifecycleOwner may be null; in that case every message subscription is added to disposables
     * and lives until release.
     */
    public RecognizeJsInterface(Context context, AgentWebX5 webView, long classBeginTimestamp, int receiveMode, NativeActions actions, Lifecycle lifecycleOwner) {
        webViewRef = new WeakReference<>(webView);
        this.receiveMode = receiveMode;
        nativeActions = actions;
        gson = new Gson();
        this.lifecycleOwner = lifecycleOwner;
        disposables = new CompositeDisposable();
    }

    /**
     * JavaScript calls this on a WebView binder thread rather than the main thread. Empty
     * messages, and any message arriving while nativeActions is null, are dropped before parsing.
     */
    @JavascriptInterface
    public void postMessage(String raw) {
        if (TextUtils.isEmpty(raw) || nativeActions == null) {
            return;
        }
        subscribeMessage(raw);
    }

    /**
     * Subscriptions are cleared first, then the web view reference is dropped so later callJs
     * calls return early, and finally any pending disposable is disposed.
     */
    public void release() {
        disposables.clear();
        webViewRef = null;
        disposePending();
    }

    public void initialize() {
        markInitialized();
    }

    /**
     * Idempotent: repeated calls leave the flag set and do nothing further.
     */
    private void markInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;
    }

    private void disposePending() {
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }
    }

    /**
     * Every path returns ""; the only work is the side effect on the page. When modeEnabled is 1
     * the list is left untouched. Otherwise events with prob below 0.45 are removed in place from
     * the caller's list, which must therefore be mutable. The index advances only when an event is
     * kept, so the element that shifts into the removed slot is still checked; for example, probs
     * [0.3, 0.5, 0.2] leave [0.5].
     */
    public String filterAndTrack(List<SpecXEvent> events, int modeEnabled) {
        if (modeEnabled == 1) {
            return "";
        }
        int index = 0;
        while (index < events.size()) {
            SpecXEvent event = events.get(index);
            double prob = event.prob;
            if (prob < 0.45) {
                events.remove(index);
            } else {
                index++;
            }
        }
        if (events.isEmpty()) {
            return "";
        }
        TrackResultBean bean = TrackUtils.buildTrackResult(events);
        if (bean != null) {
            trackPitches(bean);
        }
        return "";
    }

    /**
     * The Tracker.track call is bracketed by StopWatch.start("Tracker.track") and
     * StopWatch.logElapsed(). A non-empty result is sent to the page's callbackNextTickForRepeat;
     * an empty one is only returned.
     */
    private String trackPitches(TrackResultBean bean) {
        StopWatch.start("Tracker.track");
        String data = Tracker.track(bean.getPitchs(), bean.getIndices());
        StopWatch.logElapsed();
        if (!TextUtils.isEmpty(data)) {
            callJs("callbackNextTickForRepeat", data);
        }
        return data;
    }

    /**
     * Any thread may call this. The JavaScript itself runs on the main thread, either immediately
     * or after being posted.
     */
    public void callJs(String method, String payload) {
        disposePending();
        if (webViewRef == null) {
            return;
        }
        runOnMain(() -> quickCallJsNow(method, payload));
    }

    /**
     * If this runs on the main thread and a lifecycle is present, the subscription is bound to
     * ON_DESTROY through AndroidLifecycleScopeProvider. Otherwise it is kept in disposables. Parse
     * failures reach the error consumer, which only prints the stack trace, so the page gets no
     * reply.
     */
    private void subscribeMessage(String raw) {
        Observable<JsMessage> flow = createObservable(raw)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        Consumer<JsMessage> action = this::dispatchMessage;
        Consumer<Throwable> error = Throwable::printStackTrace;
        if (lifecycleOwner != null && isMainThread()) {
            flow.as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(action, error);
        } else {
            disposables.add(flow.subscribe(action, error));
        }
    }

    /**
     * Makes parseMessage the source, so each stream emits at most one JsMessage and then either
     * completes or fails.
     */
    private Observable<JsMessage> createObservable(String raw) {
        return Observable.create(emitter -> parseMessage(raw, emitter));
    }

    private final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The envelope must contain both "key" and "args" as strings; if either is missing, getString
     * throws a JSONException, which ends in onError. Each branch below emits exactly one message
     * and completes, or reports an error, and then returns.
     */
    private void parseMessage(String raw, ObservableEmitter<JsMessage> emitter) throws Exception {
        try {
            JSONObject root = new JSONObject(raw);
            String key = root.getString("key");
            String args = root.getString("args");
            if (TextUtils.isEmpty(key)) {
                AppLogger.DebugLogger.getInstance().e(" #### postMessage: parse json use JSONObject error #### ");
                emitter.onError(new NullPointerException("method is null"));
                return;
            }
            // For these keys, args is either a JSON object whose "gt" field holds the ciphertext
            // or the ciphertext itself; isJson decides which.
            if (TextUtils.equals(key, "h5ToNativeMusicSheetforRepeat")
                    || TextUtils.equals(key, "h5ToNativeMusicSheetParseResult")
                    || TextUtils.equals(key, "h5ToNativeMusicSheetParsingResult")) {
                try {
                    if (TextUtils.isEmpty(cipherKey)) {
                        cipherKey = "YOUR_CIPHER_KEY_";
                    }
                    // Decrypt the ground truth and map its field names to those of GroudChordBean
                    String enc = AesCipher.decrypt(isJson(args) ? new JSONObject(args).getString("gt") : args, cipherKey);
                    // The replacement is textual over the whole decrypted string, so these
                    // substrings change wherever they appear, in keys and values alike.
                    if (!TextUtils.isEmpty(enc)) {
                        enc = enc.replace("raw_correct", "ground_truth")
                                .replace("absolutePitch", "halftone")
                                .replace("voice", "volumne");
                    }
                    JsMessage chordMsg = new JsMessage(key);
                    // rawMessage keeps the decrypted, renamed text, which postGroundTruth passes
                    // to Reader. callArgs, however, is read from the outer args, so the callback
                    // name comes from the unencrypted envelope.
                    chordMsg.groundChords = gson.fromJson(enc, GroudChordBean.class);
                    chordMsg.rawMessage = enc;
                    chordMsg.callArgs = parseCallArgs(args);
                    emitter.onNext(chordMsg);
                    emitter.onComplete();
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
                return;
            }
            if (TextUtils.equals(key, "h5ToNativeMIDISend")) {
                try {
                    // MIDI messages set midiParams and rawMessage only; callArgs and params stay
                    // null.
                    MidiMessage midiMessage = gson.fromJson(args, MidiMessage.class);
                    JsMessage midiMsg = new JsMessage(key);
                    midiMsg.rawMessage = args;
                    midiMsg.midiParams = midiMessage;
                    emitter.onNext(midiMsg);
                    emitter.onComplete();
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
                return;
            }

            // In general messages, rawMessage is the whole envelope while params is just the args
            // string. callArgs is null when args cannot be read as CallJsResultArgs.
            CallJsResultArgs callArgs = parseCallArgs(args);
            JsMessage general = new JsMessage(key);
            general.callArgs = callArgs;
            general.rawMessage = raw;
            general.params = args;
            emitter.onNext(general);
            emitter.onComplete();
        } catch (JSONException ex) {
            emitter.onError(ex);
        }
    }

    /**
     * Sheet messages skip dispatchAction only when groundChords is non-null. Otherwise they fall
     * through, match none of dispatchAction's keys and end up in its ignore log.
     */
    private void dispatchMessage(JsMessage msg) throws Exception {
        if (TextUtils.equals(msg.method, "h5ToNativeMusicSheetParsingResult")
                || TextUtils.equals(msg.method, "h5ToNativeMusicSheetParseResult")
                || TextUtils.equals(msg.method, "h5ToNativeMusicSheetforRepeat")) {
            AppLogger.DebugLogger.getInstance().e("==");
            if (msg.groundChords != null) {
                postGroundTruth(msg.rawMessage, msg.groundChords.getGround_truth(), msg.callArgs);
                return;
            }
        }

        dispatchAction(msg);
    }

    /**
     * The first matching key wins. Depending on the key, a handler receives callArgs (possibly
     * null), the raw params string, the MIDI payload or nothing; unknown keys are logged and
     * ignored.
     */
    private void dispatchAction(JsMessage msg) {
        if (msg == null) {
            AppLogger.DebugLogger.getInstance().e("#### doNormalAction: resultJs is null  ####");
            return;
        }
        if (nativeActions == null) {
            AppLogger.DebugLogger.getInstance().e("#### doNormalAction: " + msg.rawMessage + " jsCall is null  ####");
            return;
        }
        String method = msg.method;
        if (TextUtils.isEmpty(method)) {
            AppLogger.DebugLogger.getInstance().e("#### doNormalAction: method is empty  ####");
            return;
        }
        AppLogger.DebugLogger.getInstance().w(String.format(" >>> callNative msg:%s", msg.rawMessage));
        if (TextUtils.equals(method, "h5ToNativeBack")) {
            nativeActions.onBack(msg.params);
        } else if (TextUtils.equals(method, "h5ToNativeRecordStart")) {
            nativeActions.startRecord(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativeRecordEnd")) {
            nativeActions.endRecord(msg.callArgs);
        } else if (TextUtils.equals(method, "getRecordUrl")) {
            nativeActions.getRecordUrl(msg.callArgs, msg.rawMessage);
        } else if (TextUtils.equals(method, "h5ToNativeEvaluateScore")) {
            nativeActions.onEvaluateScore(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativePlayVoice")) {
            nativeActions.playVoice(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativePauseRecord")) {
            nativeActions.pauseRecord(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativeResumeRecord")) {
            nativeActions.onResumeRecord(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativeSkipNote")) {
            skipNote(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativeStopPlayVoice")) {
            stopVoice(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativeGoSetting")) {
            nativeActions.openSettings();
        } else if (TextUtils.equals(method, "reLogin")) {
            nativeActions.onReLogin(msg.params);
        } else if (TextUtils.equals(method, "getNativeInitialData")) {
            nativeActions.getInitialData(msg.callArgs);
        } else if (TextUtils.equals(method, "trackWithProperties")) {
            // params must be JSON object text. If it is malformed, the stack trace is printed and
            // trackProperties is not called.
            try {
                JSONObject jsonObject = new JSONObject(msg.params);
                nativeActions.trackProperties(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (TextUtils.equals(method, "h5ToNativeClassId")) {
            // parseClassId returns null for empty or unreadable args, and onClassId receives that
            // null unchanged.
            ClassIdResultArgs classIdArgs = parseClassId(msg.params);
            nativeActions.onClassId(classIdArgs);
        } else if (TextUtils.equals(method, "h5ToNativeMIDISend")) {
            nativeActions.sendMidi(msg.midiParams);
        } else if (TextUtils.equals(method, "getReceiveMode")) {
            nativeActions.getReceiveMode(msg.callArgs);
        } else if (TextUtils.equals(method, "getBluetoothPermission")) {
            nativeActions.requestBluetoothPermission(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativeReceiveMode")) {
            nativeActions.setReceiveMode(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativeReceiveBluetoothStart")) {
            nativeActions.startBluetoothReceive();
        } else if (TextUtils.equals(method, "h5ToNativeReceiveBluetoothEnd")) {
            nativeActions.endBluetoothReceive();
        } else if (TextUtils.equals(method, "h5ToNativePianoLights")) {
            nativeActions.setPianoLights(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativeGoBleSetting")) {
            nativeActions.openBleSettings();
        } else if (TextUtils.equals(method, "trackEnterClassRoom")) {
            try {
                JSONObject jsonObject = new JSONObject(msg.params);
                nativeActions.trackEnterClassRoom(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (TextUtils.equals(method, "getCollectVoiceStatus")) {
            nativeActions.queryVoiceStatus(msg.callArgs);
        } else if (TextUtils.equals(method, "h5ToNativePlayMidiWithParams")) {
            playMidiWithParams(msg.params);
        } else if (TextUtils.equals(method, "h5ToNativeStopMidi")) {
            nativeActions.stopMidi();
        } else if (TextUtils.equals(method, "h5ToNativePauseMidi")) {
            nativeActions.pauseMidi();
        } else if (TextUtils.equals(method, "h5ToNativeResumeMidi")) {
            nativeActions.resumeMidi();
        } else if (TextUtils.equals(method, "h5ToNativeUpdatePlayMidiTempo")) {
            nativeActions.updateMidiTempo(msg.params);
        } else if (TextUtils.equals(method, "h5ToNativeMetronomeStart")) {
            nativeActions.startMetronome(msg.params);
        } else if (TextUtils.equals(method, "h5ToNativeMetronomeStop")) {
            nativeActions.stopMetronome();
        } else if (TextUtils.equals(method, "h5ToNativePlayPreBeat")) {
            nativeActions.playPreBeat(msg.params);
        } else if (TextUtils.equals(method, "h5ToNativeMetronomeUpdate")) {
            nativeActions.updateMetronome(msg.params);
        } else {
            AppLogger.DebugLogger.getInstance().w(" --- callNative for native useless ignore!!! --- " + msg.rawMessage);
        }
    }

    /**
     * Runs on the main thread through runOnMain. The recordStopped check happens when the call
     * executes, not when callJs was called, so a call posted before setRecordStopped(true) is
     * still dropped if it runs afterwards.
     */
    private void quickCallJsNow(String method, String payload) {
        if (recordStopped && (TextUtils.equals(method, "callbackPitchMatchResult") || TextUtils.equals(method, "callbackNextTickForRepeat"))) {
            AppLogger.DebugLogger.getInstance().w(" <<< already stop record ignore quickCallJs method: " + method);
            return;
        }
        // The web view is held weakly; once it has been collected the call is dropped.
        AgentWebX5 agentWeb = webViewRef != null ? webViewRef.get() : null;
        if (agentWeb != null) {
            AppLogger.DebugLogger.getInstance().w(" <<< quickCallJs method: " + this.toString() + method +" params: " + payload + " current thread:" + Thread.currentThread().getName());
            // The composed javascript: string is only logged; quickCallJs receives the method and
            // payload separately. For example, method f with payload {"a":1} logs
            // javascript:f({"a":1}), while payload abc logs javascript:f("abc").
            String js = isJson(payload) ? "javascript:" + method + "(" + payload + ")" : "javascript:" + method + "(\"" + payload + "\")";
            Log.e(TAG, "method js:" + js + "/method:" + method);
            // On KITKAT and above, the overload that takes a result callback is used, with a
            // handler that ignores the result.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                agentWeb.getJsEntraceAccess().quickCallJs(method, value -> {
                }, payload);
            } else {
                agentWeb.getJsEntraceAccess().quickCallJs(method, payload);
            }
        }
    }

    /**
     * Returns null for empty args or when gson.fromJson throws JsonSyntaxException, so every
     * caller must allow for a null result.
     */
    private CallJsResultArgs parseCallArgs(String args) {
        if (TextUtils.isEmpty(args)) {
            return null;
        }
        try {
            return gson.fromJson(args, CallJsResultArgs.class);
        }catch (JsonSyntaxException e){
            Log.i(TAG,  " #### postMessage: parse json use gson error #### ");
            return null;
        }

    }

    /**
     * Behaves like parseCallArgs, but also prints the stack trace when parsing fails.
     */
    private ClassIdResultArgs parseClassId(String args) {
        if (TextUtils.isEmpty(args)) {
            return null;
        }
        try {
            return gson.fromJson(args, ClassIdResultArgs.class);
        } catch (JsonSyntaxException e) {
            AppLogger.DebugLogger.getInstance().w(" #### postMessage: parse json use gson error #### ");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reader.next() is called before args is checked, so the reader advances even when no callback
     * name is given. A null or empty result is treated as the end and only logged. The bytes are
     * decoded with the platform default charset, sent to the page, logged, and reported through
     * onSkipNoteLog.
     */
    private void skipNote(CallJsResultArgs args) {
        byte[] res = Reader.next();
        if (res == null || res.length <= 0) {
            AppLogger.DebugLogger.getInstance().w("return null. maybe end.");
            return;
        }
        if (args == null || args.getCallJs() == null) {
            AppLogger.DebugLogger.getInstance().e(" call js back method is null ");
            return;
        }
        String message = new String(res);
        callJs(args.getCallJs(), message);
        Log.d(">>AutoTest", " doSkipNoteAction" + message);
        nativeActions.onSkipNoteLog(String.format("skip note:%s", message));
    }

    /**
     * TTS playback always stops, even when args is null. The page receives a fixed success JSON
     * only if a callback name is present.
     */
    private void stopVoice(CallJsResultArgs args) {
        TTSPlayer.getInstance().stop();
        try {
            if (args != null && !TextUtils.isEmpty(args.getCallJs())) {
                callJs(args.getCallJs(), "{\"success\":true,\"msg\":\"停止播放成功\"}");
            } else {
                AppLogger.DebugLogger.getInstance().w(" #### postStopPlayVoice args is null #### ");
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * dispatchAction calls one method per recognized key. playAudition is reached only through
     * playMidiWithParams, and onSkipNoteLog only through skipNote.
     */
    public interface NativeActions {
        void getReceiveMode(CallJsResultArgs args);
        void setReceiveMode(CallJsResultArgs args);
        void startRecord(CallJsResultArgs args);
        void pauseRecord(CallJsResultArgs args);
        void onResumeRecord(CallJsResultArgs args);
        void endRecord(CallJsResultArgs args);
        void onEvaluateScore(CallJsResultArgs args);
        void playVoice(CallJsResultArgs args);
        void onSkipNoteLog(String message);
        void openSettings();
        void onBack(String params);
        void onReLogin(String params);
        void requestBluetoothPermission(CallJsResultArgs args);
        void startBluetoothReceive();
        void endBluetoothReceive();
        void getRecordUrl(CallJsResultArgs args, String raw);
        void getInitialData(CallJsResultArgs args);
        void trackProperties(JSONObject params);
        void onClassId(ClassIdResultArgs classId);
        void sendMidi(MidiMessage message);
        void setPianoLights(CallJsResultArgs args);
        void openBleSettings();
        void trackEnterClassRoom(JSONObject params);
        void queryVoiceStatus(CallJsResultArgs args);
        void playAudition(AuditionData data, int endTick);
        void stopMidi();
        void pauseMidi();
        void resumeMidi();
        void updateMidiTempo(String params);
        void startMetronome(String params);
        void stopMetronome();
        void playPreBeat(String params);
        void updateMetronome(String params);
    }

    /**
     * Which fields are set depends on the parse path. Sheet messages set groundChords, callArgs
     * and the decrypted rawMessage. MIDI messages set midiParams and rawMessage, which holds args.
     * General messages set callArgs, params (args) and rawMessage (the envelope).
     */
    private static class JsMessage {
        String method;
        String rawMessage;
        CallJsResultArgs callArgs;
        GroudChordBean groundChords;
        MidiMessage midiParams;
        String params;

        public JsMessage(String method) {
            this.method = method;
        }
    }

    /**
     * params must contain "tempos", "times" and "ticks" arrays, and each note needs a "type". Any
     * missing field aborts the whole call with a printed stack trace, and playAudition is not
     * called. Ticks with no pitch notes are still added, with an empty item list.
     */
    private void playMidiWithParams(String params) {
        try {
            AuditionData auditionData = new AuditionData();
            ArrayList<AuditionData.TempoData> tempoDataList = new ArrayList<>();
            ArrayList<AuditionData.TimeData> timeDataList = new ArrayList<>();
            ArrayList<AuditionData.MidiData> midiDataList = new ArrayList<>();

            JSONObject jsonObject = new JSONObject(params);
            JSONArray tempos = jsonObject.getJSONArray("tempos");
            JSONArray times = jsonObject.getJSONArray("times");
            JSONArray ticks = jsonObject.getJSONArray("ticks");

            for (int i = 0; i < tempos.length(); i++) {
                JSONObject tempo = tempos.getJSONObject(i);
                AuditionData.TempoData tempoData = new AuditionData.TempoData();
                tempoData.setTempo(tempo.getInt("tempo"));
                tempoData.setMeasureId(tempo.getInt("measureId"));

                tempoDataList.add(tempoData);
            }

            for (int i = 0; i < times.length(); i++) {
                JSONObject time = times.getJSONObject(i);
                AuditionData.TimeData timeData = new AuditionData.TimeData();
                timeData.setBeats(time.getInt("beats"));
                timeData.setBeatType(time.getInt("beatType"));
                timeData.setMeasureId(time.getInt("measureId"));

                timeDataList.add(timeData);
            }

            // endTick ends up as the tick of the last entry in array order that contains a pitch
            // note. For example, tick 0 (pitch), tick 480 (pitch) and tick 960 (rest only) give
            // endTick 480, and it stays 0 if there are no pitch notes.
            int endTick = 0;
            for (int i = 0; i < ticks.length(); i++) {
                JSONObject tick = ticks.getJSONObject(i);
                JSONArray notes = tick.getJSONArray("notes");

                ArrayList<AuditionData.MidiData.MidiItem> midiItemList = new ArrayList<>();
                AuditionData.MidiData midiData = new AuditionData.MidiData();
                int currentTick = tick.getInt("tick");
                midiData.setTick(currentTick);

                for (int j = 0; j < notes.length(); j++) {
                    JSONObject note = notes.getJSONObject(j);
                    AuditionData.MidiData.MidiItem midiItem = new AuditionData.MidiData.MidiItem();
                    if ("pitch".equals(note.getString("type"))) {
                        midiItem.setPitch(note.getInt("pitch"));
                        midiItem.setDuration(note.getInt("duration"));
                        JSONObject score = note.getJSONObject("score");
                        midiItem.setMeasureId(score.getInt("measureId"));
                        midiItemList.add(midiItem);

                        endTick = currentTick;
                    }
                }
                midiData.setMidiItems(midiItemList);
                midiDataList.add(midiData);
            }

            auditionData.setTempoDataList(tempoDataList);
            auditionData.setTimeDataList(timeDataList);
            auditionData.setMidiDataList(midiDataList);
            nativeActions.playAudition(auditionData, endTick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless recordModeEnabled is 1. Only pitchFrame and elapsedMs are passed to
     * Reader.processMatch. A non-empty result is decoded and sent to callbackPitchMatchResult,
     * which quickCallJsNow drops while recordStopped is true.
     */
    public void onPitchMatched(long elapsedMs, float[][] pitchFrame, long frameIndex, long nextFrameIndex, long t, long t1, int recordModeEnabled) {
        if (recordModeEnabled != 1) {
            return;
        }
        byte[] result = Reader.processMatch(pitchFrame, elapsedMs);
        if (result != null && result.length > 0) {
            AppLogger.DebugLogger.getInstance().d("time:" + System.currentTimeMillis() + "/otg after process data" + Arrays.toString(result));
            String message = new String(result);
            try {
                callJs("callbackPitchMatchResult", message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With receiveMode 1, Reader is reset with the decrypted text. If a callback name exists, the
     * page receives Reader's ground truth, or {"gt":[]} when that is null or empty, so it always
     * gets a reply. Any other mode only calls TrackUtils.sendTrackingInfo and does not reply to
     * the page.
     */
    private void postGroundTruth(String rawMessage, List<MusicSheetParsingResultBean> chords, CallJsResultArgs callArgs) {
        if (receiveMode == 1) {
            AppLogger.DebugLogger.getInstance().d(String.format(" >>> post to c++ gt_chords:%s", rawMessage));
            Reader.createOrReset(rawMessage);
            if (callArgs != null && !TextUtils.isEmpty(callArgs.getCallJs())) {
                byte[] res = Reader.getGroundTruth();
                if (res != null && res.length > 0) {
                    String message = new String(res);
                    AppLogger.DebugLogger.getInstance().d(String.format(" >>> get c++ gt_chords:%s", message));
                    callJs(callArgs.getCallJs(), message);
                } else {
                    AppLogger.DebugLogger.getInstance().e(String.format(" >>> get c++ gt_chords errot or empty"));
                    callJs(callArgs.getCallJs(), "{\"gt\":[]}");
                }
            }
        } else {
            TrackUtils.sendTrackingInfo(rawMessage);
        }
    }

    /**
     * On the main thread the task runs inline, so it finishes before the caller continues. From
     * any other thread it is posted and runs later, in posting order.
     */
    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        mainHandler.post(task);
    }

    /**
     * Reset this to false when a new recording starts; otherwise pitch and tick callbacks stay
     * blocked.
     */
    public void setRecordStopped(boolean stopped) {
        recordStopped = stopped;
    }

    public String getCipherKey() {
        return cipherKey;
    }

    /**
     * A leading "[" selects array parsing and anything else selects object parsing, so the text "
     * [1]" with a leading space, a bare number or a quoted string all return false.
     */
    boolean isJson(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            if (str.startsWith("[")) {
                new JSONArray(str);
            } else {
                new JSONObject(str);
            }
            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

}
