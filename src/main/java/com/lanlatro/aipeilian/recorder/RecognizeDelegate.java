/*
 * Connects a web page's JavaScript calls to native recording, playback, MIDI and receive-mode
 * helpers, and sends each result back to the page with callJs on its bridge. bindAgent must
 * run first: it creates the bridge, and until then every reply to the page is dropped. A
 * recording goes from startRecord through endRecord, which keeps the returned file in recordFile,
 * to getRecordUrl. getRecordUrl uploads that file and maps the upload key to the local path in
 * localFiles, so playVoice can later play the local copy instead of streaming the URL. Recorder
 * callbacks such as progress, MIDI events, interrupts and errors go to the page, and onDestroy
 * releases the bridge, the players and MIDI.
 */
package com.lanlatro.aipeilian.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import com.just.agentwebX5.AgentWebX5;
import com.lanlatro.aipeilian.afiletool.ts.PlaybackTask;
import com.lanlatro.aipeilian.afiletool.ts.TTSPlayer;
import com.lanlatro.aipeilian.app.ActivityHolder;
import com.lanlatro.aipeilian.upload.ProgressUtils;
import com.lanlatro.aipeilian.upload.UploadCallback;
import com.lanlatro.aipeilian.upload.UploadUtils;
import com.lanlatro.aipeilian.upload.UploadManager;
import com.lanlatro.aipeilian.bean.CentralCInfoBean;
import com.lanlatro.aipeilian.bean.MusicBean;
import com.lanlatro.aipeilian.bean.ReceiveModeBean;
import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.bus.RxBus;
import com.lanlatro.aipeilian.crypto.AesCipher;
import com.lanlatro.aipeilian.i.CallResult;
import com.lanlatro.aipeilian.i.ReceiveModeManager;
import com.lanlatro.aipeilian.i.RecordController;
import com.lanlatro.aipeilian.i.SpecRecorder;
import com.lanlatro.aipeilian.midi_support.MidiMessage;
import com.lanlatro.aipeilian.midi_support.MidiPlayer;
import com.lanlatro.classroom.Tracker;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.RequestPayloadBuilder;
import com.lanlatro.x5_webview.bean.AuditionData;
import com.lanlatro.x5_webview.bean.CallJsResultArgs;
import com.lanlatro.x5_webview.bean.ClassIdResultArgs;
import com.lanlatro.x5_webview.bean.LightInfo;
import com.lanlatro.x5_webview.bean.TickBean;

import androidx.collection.ArrayMap;

import app.common.AppLogger;
import app.common.AppPrefs;
import app.common.RecordPaths;
import app.common.Toaster;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overridden methods are reached from the page through webBridge and from the record helpers,
 * and they all share the fields below, so the order in which they run changes what each one sees.
 */
public final class RecognizeDelegate implements WebRecorderBridge {
  /**
   * The same instance goes to both record helpers, to applyFreqOffset and to buildInfoJson;
   * getNativeInitialData later changes its switch on this shared object.
   */
  private final CentralCInfoBean centralCInfo;
  private final Context context;
  private final boolean showDebug;
  private final Lifecycle lifecycle;
  /**
   * Bound to the main looper so runOnMainThread can post work there from any thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final int fromType; //页面标识
  /**
   * Maps an upload key to the absolute path of the recording that was uploaded under it.
   * getRecordUrl's success callback fills it, playVoice reads it, and onDestroy clears it.
   */
  private final Map<String, String> localFiles = new ArrayMap<>();
  /**
   * Starts as defaultRecordHelper; setCallback swaps it and never leaves it null.
   */
  private RecordController recordHelper;
  private final ReceiveModeManager receiveModeHelper;
  private RecognizeJsInterface webBridge;
  private SpecRecorder defaultRecordHelper;
  private long scoreId;
  private String songName;
  private int clientType;
  private int userId;
  /**
   * Set only during an interruption, so setRecordingPaused sends the recovery message just
   * once per interruption.
   */
  private boolean recordInterrupted;
  private long uploadStartTime;
  /**
   * Written by endRecord and read by getRecordUrl, including inside its upload callbacks.
   */
  private File recordFile;
  /**
   * Stays "-1" until onClassId receives a non-empty value; uploadAudio runs it through
   * Long.parseLong, so it must hold numeric text.
   */
  private String classId = "-1";
  /**
   * True from startBluetoothReceive until endBluetoothReceive; checkScanning returns it and disposes scanDisposable
   * once it is false.
   */
  private boolean bleScanning = false;
  private Disposable scanDisposable;
  /**
   * Set by onDestroy, cleared again by onResume; isReady reports its opposite.
   */
  private boolean destroyed;
  private CompositeDisposable disposables;

  public RecognizeDelegate(Context context, Lifecycle lifecycle, String songName, int clientType, int userId, int fromType, MusicBean item, boolean showDebug) {
    // Keeps the application context, so the delegate does not hold on to an Activity.
    // receiveModeHelper and MidiPlayer below still receive the context argument as passed.
    this.context = context.getApplicationContext();
    // Writes true under the same key that queryVoiceStatus later reads.
    AppPrefs.getInstance().putBoolean("recognize_type_switch", true);
    this.lifecycle = lifecycle;
    this.fromType = fromType;
    // Without an item, scoreId stays 0, and that is the value bindAgent hands to the bridge.
    if (item != null) {
      this.scoreId = item.getId();
    }

    this.songName = songName;
    this.clientType = clientType;
    this.userId = userId;
    centralCInfo = new CentralCInfoBean();
    // The switch is set to 1 before applyFreqOffset runs, so on API 23 and above the engine starts
    // with the bean's offset scale.
    centralCInfo.setCenterCSwitch(1);
    defaultRecordHelper = new SpecRecorder(this.context, this, fromType, centralCInfo);
    recordHelper = defaultRecordHelper;
    receiveModeHelper = new ReceiveModeManager(context, this, fromType, centralCInfo);
    this.showDebug = showDebug;
    applyFreqOffset(centralCInfo);
    MidiPlayer.getInstance().init(context);
  }

  private void startUpload(UploadManager uploadManager) {
    // Uploads whatever recordFile holds when this runs; getRecordUrl posts it through
    // runOnMainThread, so an endRecord in between would change the file.
    uploadManager.upload(recordFile, RecordPaths.buildRecordPath(), 2);
  }

  /**
   * Streams the URL through TTSPlayer and reports to the page in three ways: an error goes to the
   * caller's callback as success false, each task reached goes to callbackNextPlaybackTask, and
   * completion goes back as success true. playVoice calls it directly and also as the fallback
   * when local playback fails.
   */
  private void playUrl(CallJsResultArgs args, String url, int frameTime, PlaybackTask[] source) {
    TTSPlayer.getInstance().playUrl(context, getLifecycle(), url, new TTSPlayer.PlaybackCallback() {
      @Override
      public void onPlaybackError(int index, String msg) {
        if (webBridge != null) {
          webBridge.callJs(args.getCallJs(), "{\"success\":false,\"msg\":\"" + msg + "\"}");
        }
      }

      @Override
      public void onProgress(int index, long tick, long currentPosition) {
        AppLogger.DebugLogger.getInstance().d(String.format("onDurationCallback index:%d tick:%s,currentPosition:%s", index, tick, currentPosition));
        // A task is reported only once playback has reached its tick. For example, with tick 960,
        // position 940 sends nothing and position 965 sends the task's index.
        if (webBridge != null && currentPosition >= tick) {
          //ts回调上报
          webBridge.callJs("callbackNextPlaybackTask", String.valueOf(index));
        }
      }

      @Override
      public void onComplete() {
        if (webBridge != null) {
          webBridge.callJs(args.getCallJs(), "{\"success\":true,\"msg\":\"播放" + url + "结束" + "\"}");
        }
      }
    }, frameTime, source);
  }

  /**
   * On the main thread the runnable runs inline before this returns; from any other thread it is
   * queued and runs later.
   */
  private final void runOnMainThread(Runnable runnable) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(runnable);
    } else {
      runnable.run();
    }
  }

  /**
   * Uses the bean's offset scale only when the switch is 1 and the device runs API 23 or newer.
   * Any other case, including a null bean or switch 0, resets the engine to the neutral scale 1.0.
   */
  private void applyFreqOffset(CentralCInfoBean info) {
    if (info != null && info.getCenterCSwitch() == 1 && Build.VERSION.SDK_INT >= 23) {
      float offsetScale = info.getFreqOffsetScale();
      RecordManager.getInstance(context).setScalePitch(offsetScale);
    } else {
      //重置频率
      RecordManager.getInstance(context).setScalePitch(1.0f);
    }
  }

  private void saveUploadRecord(String qiniuKey, int uploadPlatform, int uploadCode, String fileName, long uploadEnd) {
  }

  @Override
  public void trackProperties(JSONObject task) {
  }

  /**
   * Copies each task's index and tick in list order. A null list yields null and an empty list
   * yields a zero-length array.
   */
  private PlaybackTask[] toPlaybackTasks(List<CallJsResultArgs.TaskBean> task) {
    if (task != null) {
      int size = task.size();
      PlaybackTask[] sourceTask = new PlaybackTask[size];
      for (int i = 0; i < size; i++) {
        CallJsResultArgs.TaskBean taskBean = task.get(i);
        sourceTask[i] = PlaybackTask.of(taskBean.getIndex(), taskBean.getTick());
      }
      return sourceTask;
    }
    return null;
  }

  /**
   * Returns "" for an empty message, unparsable JSON or a missing field, because JSONObject.get
   * throws when the field is absent. Otherwise it returns the value's text, so {"gain":5} gives
   * "5" and a JSON null gives "null".
   */
  private String getJsonValue(String message, String field) {
    if (!TextUtils.isEmpty(message)) {
      try {
        JSONObject jsonObject = new JSONObject(message);
        return String.valueOf(jsonObject.get(field));
      } catch (Exception e) {
        e.printStackTrace();
        return "";
      }
    }
    return "";
  }

  private void uploadAudio(UploadManager uploadManager, File file, String time) {
    // With the default classId this passes -1 as the numeric class id.
    uploadManager.uploadFileAsync(file, RecordPaths.buildAudioPath(time, classId), 2, Long.parseLong(classId), true);
  }

  /**
   * Result 1 means success and clears the bridge's stopped flag, undoing the setRecordStopped(true) done
   * by endRecord. Any other result sends the message, with msg appended, to both the caller's
   * callback and callbackRecordException.
   */
  private void onStartRecordResult(CallJsResultArgs args, int result, String msg) {
    if (result == 1) {

      if (webBridge != null) webBridge.setRecordStopped(false);

      evaluateScript(args.getCallJs(), "{\"success\":true,\"msg\":\"启动录音成功\"}");
    } else {
      evaluateScript(args.getCallJs(), "{\"success\":false,\"msg\":\"启动录音失败" + msg + "\"}");
      if (webBridge != null) webBridge.callJs("callbackRecordException", "{\"success\":false,\"msg\":\"启动录音失败" + msg + "\"}");
    }
  }

  /**
   * Returns the current bleScanning flag. Once the flag is false, it also disposes scanDisposable
   * if that is still live, so an endBluetoothReceive call ends the chain at the next check.
   */
  private boolean checkScanning(Long aLong) throws Exception {
    //扫描结束后停止轮询
    if (!bleScanning) {
      if (scanDisposable != null && !scanDisposable.isDisposed()) {
        AppLogger.DebugLogger.getInstance().d("ble scan dispose");
        scanDisposable.dispose();
      }
    }
    return bleScanning;
  }

  /**
   * The tick value is ignored; every connect uses the mode captured when startBluetoothReceive ran, which
   * may be null if none was stored.
   */
  private void connectReceiveMode(ReceiveModeBean receiveModeBean, Long aLong) throws Exception {
    receiveModeHelper.onBleScan(receiveModeBean);
  }

  /**
   * Does nothing unless a bridge, args and a callback name are all present. On failure, both the
   * exception channel and the caller's callback receive the message.
   */
  private void onResumeRecordResult(CallJsResultArgs args, int result, String msg) {
    if (webBridge != null && args != null && !TextUtils.isEmpty(args.getCallJs())) {
      if (result == 1) {
        webBridge.callJs(args.getCallJs(), "{\"success\":true,\"msg\":\"继续播放收音成功\"}");
      } else {
        webBridge.callJs("callbackRecordException", "{\"success\":false,\"msg\":\"继续播放收音失败" + msg + "\"}");
        webBridge.callJs(args.getCallJs(), "{\"success\":false,\"msg\":\"继续播放收音失败" + msg + "\"}");
      }
    }
  }

  @Override
  public void requestBluetoothPermission(CallJsResultArgs args) {

  }

  @Override
  public void onResumeRecord(CallJsResultArgs args) {
    // The lambda carries args along so the asynchronous result can reach the page's callback.
    recordHelper.beginRecording((result, msg) -> onResumeRecordResult(args, result, msg));
  }

  @Override
  public void onReLogin(String roomInfo) {
    // Missing fields come back as empty strings from getJsonValue; only the name and the type go
    // into the type-1 CallResult.
    String classroomName = getJsonValue(roomInfo, "classroom_name");
    String classroomType = getJsonValue(roomInfo, "classroom_type");
    String musicScoreId = getJsonValue(roomInfo, "music_score_id");
    RxBus.getInstance().post(new CallResult(1, classroomName, classroomType));
  }

  @Override
  public void openSettings() {
    RxBus.getInstance().post(new CallResult(2));
  }

  /**
   * Prefers a local copy recorded under localKey and falls back to streaming the URL. If local
   * playback reports an error, playUrl starts with the same args and tasks, so one request can
   * produce callbacks from both players.
   */
  @Override
  public void playVoice(CallJsResultArgs args) {
    String url = args.getUrl();
    String localKey = args.getLocalKey();
    int frameTime = args.getFrameTime();
    List<CallJsResultArgs.TaskBean> task = args.getTask();
    PlaybackTask[] sourceTask = toPlaybackTasks(task);
    // The lookup hits only when localKey matches an upload key that getRecordUrl stored in this
    // session.
    String localPath = localFiles.get(localKey);
    if (!TextUtils.isEmpty(localPath)) {
      File file = new File(localPath);
      // An existing but empty or unreadable file is treated as missing, and the URL is streamed
      // instead.
      if (file.exists() && file.canRead() && file.length() > 0L) {
        TTSPlayer.getInstance().playFile(file, getLifecycle(), true, new TTSPlayer.PlaybackCallback() {
          @Override
          public void onPlaybackError(int index, String msg) {
            playUrl(args, url, frameTime, sourceTask);
          }

          @Override
          public void onProgress(int index, long tick, long currentPosition) {
            AppLogger.DebugLogger.getInstance().d(String.format("onDurationCallback index:%d tick:%s,currentPosition:%s", index, tick, currentPosition));
            if (webBridge != null && currentPosition >= tick) {
              //ts回调上报
              webBridge.callJs("callbackNextPlaybackTask", String.valueOf(index));
            }
          }

          @Override
          public void onComplete() {
            if (webBridge != null) {
              webBridge.callJs(args.getCallJs(), "{\"success\":true,\"msg\":\"播放" + file.getAbsolutePath() + "结束" + "\"}");
            }
          }
        }, frameTime, sourceTask);
        // Returning here keeps the URL from also playing after local playback has started.
        return;
      }
    }
    playUrl(args, url, frameTime, sourceTask);
  }

  @Override
  public void pauseRecord(CallJsResultArgs args) {
    //UI暂停事件
    recordHelper.stopRecording();
    // The pause always happens; only the reply to the page needs a callback name.
    if (webBridge != null && args != null && !TextUtils.isEmpty(args.getCallJs())) {
      webBridge.callJs(args.getCallJs(), "{\"success\":true,\"msg\":\"暂停收音成功\"}");
    }
  }

  @Override
  public void evaluateScript(String callJs, String msg) {
    if (webBridge != null) {
      webBridge.callJs(callJs, msg);
    }
  }

  @Override
  public void onClassId(ClassIdResultArgs classIdResultArgs) {
    // A null or empty id keeps the previous classId.
    if (classIdResultArgs != null && !TextUtils.isEmpty(classIdResultArgs.getClassId())) {
      classId = classIdResultArgs.getClassId();
    }
  }

  @SuppressLint("AutoDispose")
  @Override
  public void startBluetoothReceive() {
    // The flag is set before the chain is built so checkScanning allows it to run. Any earlier
    // subscription is disposed first, so only one scan chain stays live.
    if (receiveModeHelper != null) {
      bleScanning = true;
      // Read once here; every connect attempt in this scan reuses this value.
      ReceiveModeBean lastUseMode = (ReceiveModeBean) AppPrefs.getInstance().getObject("last_use_receive_mode");
      if (scanDisposable != null && !scanDisposable.isDisposed()) {
        AppLogger.DebugLogger.getInstance().d("system ble scan dispose");
        scanDisposable.dispose();
      }
      // The result is kept in scanDisposable so that a later startBluetoothReceive or checkScanning can
      // dispose it.
      scanDisposable = Observable.interval(0L, 5L, TimeUnit.SECONDS)
              .takeWhile(aLong -> checkScanning(aLong))
              .subscribe(aLong -> connectReceiveMode(lastUseMode, aLong));
    }
  }

  @Override
  public void openBleSettings() {
    AppLogger.DebugLogger.getInstance().e("==postGoBleSetting");
    RxBus.getInstance().post(new CallResult(4));
  }

  @Override
  public void onSkipNoteLog(String msg) {
  }

  @Override
  public void stopMetronome() {
    MidiPlayer.getInstance().stopMetronome();
  }

  @Override
  public void pauseMidi() {
    MidiPlayer.getInstance().stop();
  }

  @Override
  public void queryVoiceStatus(CallJsResultArgs args) {
    AppLogger.DebugLogger.getInstance().e("==setRecognizeTypeSwitch");
    // Replies with the stored switch as 1 or 0; when the key holds nothing, the default false
    // gives {"collectVoiceStatus":0}.
    if (args != null && !TextUtils.isEmpty(args.getCallJs())) {
      String callbackMethod = args.getCallJs();
      Boolean recognizeType = AppPrefs.getInstance().getBoolean("recognize_type_switch", false);
      evaluateScript(callbackMethod, "{\"collectVoiceStatus\":" + (recognizeType ? 1 : 0) + "}");
    }
  }

  @Override
  public void setCallback(RecordController helper) {
    RecordController lastHelper = recordHelper;
    // A null argument restores the default helper. The outgoing default helper is only reset, so
    // it can be reused; any other outgoing helper is destroyed. Passing the helper that is already
    // active still runs reset or onDestroy on it.
    recordHelper = helper != null ? helper : defaultRecordHelper;
    if (lastHelper != null) {
      if (lastHelper instanceof SpecRecorder) {
        lastHelper.reset();
      } else {
        lastHelper.onDestroy();
      }
    }
  }

  /**
   * 更新midi源信息
   */
  @Override
  public void sendMidi(MidiMessage midiSetting) {
    // A null setting leaves MidiPlayer's current setting unchanged.
    if (midiSetting == null) {
      return;
    }
    MidiPlayer.getInstance().handleMidiMessage(midiSetting);
  }

  @Override
  public void endRecord(CallJsResultArgs args) {
    AppLogger.DebugLogger.getInstance().d("stopRecord");
    // Without a callback name the recording is not stopped at all. With one, the bridge is marked
    // stopped before the helper stops, and the returned file replaces recordFile for the next
    // getRecordUrl.
    if (args != null && !TextUtils.isEmpty(args.getCallJs())) {
      final String callbackMethod = args.getCallJs();
      if (webBridge != null) webBridge.setRecordStopped(true);
      recordFile = recordHelper.stopAndGetFile();
      if (webBridge != null) {
        webBridge.callJs(callbackMethod, "{\"success\":true,\"msg\":\"停止录音成功\"}");
      }
    }
  }

  @Override
  public Object getHost() {
    return webBridge;
  }

  @Override
  public void playPreBeat(String auditionInfo) {

    try {
      List<TickBean> sources = new ArrayList<>();
      JSONObject info = new JSONObject(auditionInfo);
      JSONArray tasks = info.getJSONArray("task");
      // Every task becomes one note, with its audio value as the pitch and its tick spaced 480
      // apart by position: the third task (i = 2) gets tick 960. A JSON error abandons the whole
      // list, so nothing plays.
      for (int i = 0; i < tasks.length(); i++) {
        JSONObject task = tasks.optJSONObject(i);
        TickBean bean = new TickBean();
        bean.setPitch(task.getInt("audio"));
        bean.setTick(i * 480);
        sources.add(bean);
      }
      MidiPlayer.getInstance().scheduleTicks(sources, this);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void stopMidi() {
    MidiPlayer.getInstance().reset();
  }

  @Override
  public void startRecord(CallJsResultArgs args) {
    CallResult event = new CallResult(3);
    event.setJsResult(args);
    RxBus.getInstance().post(event);
  }

  @Override
  public void onEvaluateScore(CallJsResultArgs args) {
    // Only the callback name is handed on; null args are ignored.
    if (receiveModeHelper != null && args != null) receiveModeHelper.onDatalineNotice(args.getCallJs());
  }

  @Override
  public boolean isReady() {
    return !destroyed;
  }

  @Override
  public void bindAgent(AgentWebX5 agentX5) {
    // Every later callJs depends on this bridge. The object registers itself with lifecycle here,
    // and onDestroy removes it again.
    webBridge = new RecognizeJsInterface(context, agentX5, scoreId, fromType, this, lifecycle);
    if (lifecycle != null) lifecycle.addObserver(this);
  }

  @Override
  public void setRecordingPaused(boolean pause) {
    if (webBridge != null) {
      // Sending pause as true marks the interruption and reports an exception. Sending false
      // reports recovery only if an interruption was marked, then clears the flag, so true, false,
      // false sends a single recovery message.
      if (!pause) {
        if (recordInterrupted)
          webBridge.callJs("callbackRecordRecover", "{\"success\":true,\"msg\":\"收音继续\"}");
        recordInterrupted = false;
      } else {
        recordInterrupted = true;
        webBridge.callJs("callbackRecordException", "{\"success\":true,\"msg\":\"收音异常\"}");
      }
    }
  }

  @Override
  public void onBack(String msg) {
    // The field name "entrence" is read exactly as spelled; a missing field passes "".
    String entrence = getJsonValue(msg, "entrence");
    exitToEntrance(ActivityHolder.getInstance().getCurrentActivity(), entrence);
    Toaster.showLong("退出web页");
  }

  /**
   * Leaves the web page by finishing the activity on top, if there is one; the entrance is not
   * used.
   */
  private static void exitToEntrance(Activity activity, String entrance) {
    if (activity != null) {
      activity.finish();
    }
  }

  @Override
  public void reload() {
    recordHelper.preload();
  }

  @Override
  public void resumeMidi() {
    MidiPlayer.getInstance().resumePlayback();
  }

  @Override
  public void setProgress(int state) {
  }

  @Override
  public void onSpectrum(long preRecordDuration, float[][] volume, long timeSpent, long result, long progressInBytes, long audioLevel) {
    // Reads webBridge once, so the null check and the call use the same reference even if
    // onDestroy clears the field in between.
    RecognizeJsInterface ref = webBridge;
    if (ref != null) ref.onPitchMatched(preRecordDuration, volume, timeSpent, result, progressInBytes, audioLevel, fromType);
  }

  @Override
  public void getInitialData(CallJsResultArgs args) {
    // The switch goes to 0 on the shared bean before the initial data is built, so the page sees
    // 0. applyFreqOffset is not run again, so the engine keeps the scale the constructor set.
    centralCInfo.setCenterCSwitch(0);
    String data = RequestPayloadBuilder.buildInfoJson(songName, clientType, userId, centralCInfo);
    AppLogger.DebugLogger.getInstance().d("getNativeInitialData:" + data);
    evaluateScript(args.getCallJs(), data);
  }

  @Override
  public void onTimeUpdate(long noteNoOn, long timeSpent) {

  }

  @Override
  public void updateMidiTempo(String speedInfo) {
    AppLogger.DebugLogger.getInstance().e("==postUpdateTempo:" + speedInfo);
    String currentTempo = getJsonValue(speedInfo, "currentTempo");
    String originTempo = getJsonValue(speedInfo, "originTempo");
    // The speed scale is current tempo over original tempo; for example, currentTempo 90 and
    // originTempo 120 give 0.75.
    float currentSpeedRate = Float.parseFloat(currentTempo) / Float.parseFloat(originTempo);
    MidiPlayer.getInstance().setSpeed(currentSpeedRate);
  }

  @Override
  public void onSpecData(List<SpecXEvent> events) {
    String ref;
    // Before the bridge exists, events are only logged and the debug output gets an empty
    // reference.
    if (webBridge != null) {
      ref = webBridge.filterAndTrack(events, fromType);
    } else {
      AppLogger.DebugLogger.getInstance().i("webview is loading ignore onMidiData: " + events);
      ref = "";
    }
    if (showDebug && events != null) {
      String args = "";
      for (SpecXEvent event : events) {
        // Each event becomes "pitch minus 21, time divided by 32;". For example, pitch 60 at time
        // 64 gives "39,2.0;".
        args += event.pitch - 21 + "," + event.time / 32.0F + ";";
      }
      onSkipNoteLog(ref);
      onSkipNoteLog(args);
    }
  }

  @Override
  public void onTick(long noteNoOn) {

  }

  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  @Override
  public void onFileSaved(File song) {
    // A null file is ignored. The callback set here is on the shared UploadManager instance that
    // getRecordUrl also configures, and its results are only logged, never sent to the page.
    if (song != null) {
      AppLogger.DebugLogger.getInstance().d("audioFile name = " + song.getName() + "/" + song.getAbsolutePath());
      final UploadManager uploadManager = UploadManager.getInstance();
      uploadManager.attachCallback(new UploadCallback() {
        @Override
        public void onTokenFetched(boolean isChinese) {
          UploadUtils.notifyUploadState(this, isChinese);
        }

        @Override
        public void onUploadComplete(String key, int platform, String originKey) {
          AppLogger.DebugLogger.getInstance().d("onUploadSuccess key:" + key + "platform:" + platform);
        }

        @Override
        public void onUploadError(int code, String message) {
          AppLogger.DebugLogger.getInstance().d("onUploadFailed: code" + code + "error:" + message);
        }

        @Override
        public void onProgress(String key, double progress) {
          ProgressUtils.sendProgress(this, key, progress);
        }

        @Override
        public Lifecycle getLifecycle() {
          return lifecycle;
        }
      });
      // The timestamp has minute precision, 12 digits, and goes with classId into the upload name
      // through uploadAudio.
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
      String time = format.format(new Date());
      // The manager is initialised first; the upload itself then runs on the main thread.
      uploadManager.disableDispatchOnMain();
      runOnMainThread(() -> uploadAudio(uploadManager, song, time));
    }
  }

  @Override
  public void onAudioStats(long recordStartTime, long recordStopTime, long streamDuration, long bitsPerSecond, long size) {

  }

  @Override
  public void onError(String msg) {
    RecognizeJsInterface ref = webBridge;
    if (ref != null) {
      //收音中断
      ref.callJs("callbackRecordException", "{\"success\":true,\"msg\":\"" + (TextUtils.isEmpty(msg) ? "收音异常" : msg) + "\"}");
    }
  }

  @Override
  public void updateMetronome(String midiInfo) {
    String gain = getJsonValue(midiInfo, "gain");
    String tempo = getJsonValue(midiInfo, "tempo");
    // Both values must be integer text. A body such as {"gain":80,"tempo":120} yields 80 and 120.
    MidiPlayer.getInstance().setBeatParams(Integer.parseInt(gain), Integer.parseInt(tempo));
  }

  /**
   * Encodes the reply with the bridge's codec key before sending it. Without a bridge or args
   * nothing is sent, and an encoding exception is swallowed, so the page then gets no reply.
   */
  public void sendRecordUrl(String msg, CallJsResultArgs args) {
    if (webBridge != null && args != null) {
      try {
        AppLogger.DebugLogger.getInstance().d("getRecordUrl message:" + msg);
        String data = AesCipher.encrypt(msg, webBridge.getCipherKey());
        webBridge.callJs(args.getCallJs(), data);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onDestroy() {
    // The flag is set first. Clearing webBridge below makes every later callback drop its reply,
    // and clearing localFiles makes later playVoice calls stream URLs. The player is stopped
    // before it is released.
    destroyed = true;
    if (recordHelper != null)
      recordHelper.onDestroy();
    if (lifecycle != null)
      lifecycle.removeObserver(this);
    if (webBridge != null) webBridge.release();
    webBridge = null;
    TTSPlayer.getInstance().stop();
    TTSPlayer.getInstance().release();
    MidiPlayer.getInstance().release();
    localFiles.clear();
    // A receive-mode scan still polling ends with the page.
    if (scanDisposable != null) scanDisposable.dispose();
    if (disposables != null) {
      disposables.clear();
    }
  }

  @Override
  public void onPause() {
    if (recordHelper != null) recordHelper.stopRecording();
  }

  @Override
  public void onResume() {
    // Clears destroyed so isReady reports true again; the result of resuming is ignored.
    destroyed = false;
    if (recordHelper != null)
      recordHelper.beginRecording((result, msg) -> {
      });
  }

  @Override
  public void playAudition(AuditionData auditionData, int source) {
    AppLogger.DebugLogger.getInstance().e("==postAuditionData");
    MidiPlayer.getInstance().play(auditionData, this, source);
  }

  @Override
  public void onJsResult(int timeout, String deviceName, CallJsResultArgs args) {
    // Without args or a callback name, nothing starts and no reply is sent.
    if (recordHelper != null && args != null && !TextUtils.isEmpty(args.getCallJs()))
      recordHelper.prepareRecording(timeout, deviceName, (result, msg) -> onStartRecordResult(args, result, msg));
  }

  @Override
  public void endBluetoothReceive() {
    // Clearing the flag makes checkScanning dispose the scan chain; the helper's own scan is
    // stopped as well.
    bleScanning = false;
    if (receiveModeHelper != null) receiveModeHelper.onIdle();
  }

  @Override
  public void onFinish() {
    if (webBridge != null) webBridge.initialize();
    // Only pages with fromType 1 also post the type-5 CallResult.
    if (fromType == 1) {
      RxBus.getInstance().post(new CallResult(5));
    }
  }

  @Override
  public void setPianoLights(CallJsResultArgs args) {
    if (args == null || args.getData() == null || args.getData().isEmpty()) {
      return;
    }
    // Each entry is cast to LightInfo; null entries are skipped.
    for (int i = 0; i < args.getData().size(); i++) {
      LightInfo lightInfo = (LightInfo) args.getData().get(i);
      if (lightInfo != null && receiveModeHelper != null) {
        receiveModeHelper.writeMidiData(lightInfo.getPitch(), lightInfo.getLed());
      }
    }
  }

  @Override
  public void startMetronome(String metronomeInfo) {
    AppLogger.DebugLogger.getInstance().e("==postMetronomeStart");
    String gain = getJsonValue(metronomeInfo, "gain");
    String tempo = getJsonValue(metronomeInfo, "tempo");
    MidiPlayer.getInstance().startMetronome(Integer.parseInt(gain), Integer.parseInt(tempo));
  }

  @Override
  public void setReceiveMode(CallJsResultArgs args) {
    int mode = 0;
    String deviceType = null;
    String callbackMethod = null;
    // Null args select mode 0 with no device type and no callback. A Bluetooth device type is sent
    // only for mode 2.
    if (args != null) {
      mode = args.getMode();
      callbackMethod = args.getCallJs();
      deviceType = mode == 2 ? args.getBluetooth() : null;
    }
    if (receiveModeHelper != null) {
      receiveModeHelper.switchReceiveMode(mode, deviceType, callbackMethod);
    }
  }

  @Override
  public void getReceiveMode(CallJsResultArgs args) {
    // When nothing is stored, the default is mode 0 with an empty name. Devices are refreshed for
    // every mode except 1, and a reply is sent only when a callback name exists. All of this is
    // skipped without a receiveModeHelper.
    ReceiveModeBean streamType = (ReceiveModeBean) AppPrefs.getInstance().getObject("last_use_receive_mode");
    if (streamType == null) streamType = new ReceiveModeBean(0, "");
    if (receiveModeHelper != null) {
      String callbackMethod = args == null ? null : args.getCallJs();
      if (streamType.getMode() != 1) {
        receiveModeHelper.stopRecording();
      }
      if (callbackMethod != null) {
        evaluateScript(callbackMethod, new Gson().toJson(streamType));
      }
    }
  }

  @Override
  public void getRecordUrl(final CallJsResultArgs args, String msg) {
    {
      AppLogger.DebugLogger.getInstance().d(recordFile == null ? "==file is null" : recordFile.getName());
      // Defaults to 2 and is replaced by args.trackStatus from msg; {"args":{"trackStatus":1}}
      // gives 1, and any parse error keeps 2.
      int trackStatus = 2;
      if (!TextUtils.isEmpty(msg)) {
        try {
          AppLogger.DebugLogger.getInstance().i("==msg:" + msg + "/args:" + args.getCallJs());
          JSONObject object = new JSONObject(msg).getJSONObject("args");
          trackStatus = object.getInt("trackStatus");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // A null recordFile, for example when no endRecord came first, gets an immediate failure
      // reply and starts no upload.
      if ((recordFile != null)) {
        final UploadManager uploadManager = UploadManager.getInstance();
        final int finalTrackStatus = trackStatus;
        uploadManager.attachCallback(new UploadCallback() {
          @Override
          public void onTokenFetched(boolean isChinese) {
            // This callback replaces whatever callback is on the shared manager; the start time is
            // recorded when the upload starts.
            uploadStartTime = System.currentTimeMillis();
          }

          @Override
          public void onUploadComplete(String key, int platform, String originKey) {
            AppLogger.DebugLogger.getInstance().d("==onUploadSuccess key:" + key + "platform:" + platform);
            if (recordFile != null) {
              // Linking the key to the local path is what lets playVoice play this recording
              // without downloading it.
              localFiles.put(key, recordFile.getAbsolutePath());
            }
            //上传成功
            saveUploadRecord(key, platform, 200, "", System.currentTimeMillis());
            long recordDuration = 0;
            String midiJson = "";
            // Duration and MIDI JSON are read from the current helper; without a helper they stay
            // 0 and "".
            if (recordHelper != null && recordFile != null) {
              recordDuration = recordHelper.getDuration(recordFile);
              midiJson = recordHelper.getTrackJson();
              AppLogger.DebugLogger.getInstance().d("midiJson:" + midiJson);
            }
            // midiJson and the tick ranges are inserted unquoted, so they must already be JSON
            // text; an empty midiJson leaves nothing after the "midiJson": key.
            String data = "{\"success\":true,\"qiniuKey\":" + "\"" + key + "\"" + ",\"platform\":" + platform + ",\"recordDuration\":" + recordDuration + ",\"midiJson\":" + midiJson + ",\"tickGroup\":" + Tracker.getTickRanges(finalTrackStatus) + "}";
            sendRecordUrl(data, args);
          }

          @Override
          public void onUploadError(int code, String message) {
            AppLogger.DebugLogger.getInstance().d("==onUploadFailed: code" + code + "error:" + message);
            //上传失败
            saveUploadRecord("", 0, code, message, System.currentTimeMillis());
            String data = "{\"success\":false,\"msg\":\"" + message + "\"" + ", \"code\":" + code + " }";
            sendRecordUrl(data, args);
          }

          @Override
          public void onProgress(String key, double progress) {
            ProgressUtils.sendProgress(this, key, progress);
          }

          @Override
          public Lifecycle getLifecycle() {
            return lifecycle;
          }
        });
        // startUpload reads recordFile when it runs, not when it is posted.
        runOnMainThread(() -> startUpload(uploadManager));
      } else {
        String data = "{\"success\":false,\"msg\":\"" + "upload file is null" + "\"" + " }";
        sendRecordUrl(data, args);
      }
    }
  }

  @Override
  public void trackEnterClassRoom(JSONObject task) {
    // Only logs; the task payload is not read.
    AppLogger.DebugLogger.getInstance().e("==trackEnterClassRoom");
  }
}
