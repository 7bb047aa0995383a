/*
 * A process-wide singleton that plays MIDI through FluidSynth. Timed work runs on its own
 * HandlerThread. init starts the sound-font load off the caller's thread and creates the handler.
 * play and resumePlayback queue audition notes, scheduleTicks queues pre-beat cues, and
 * startMetronome runs a repeating drum beat. All of these are delayed Messages decoded in the
 * handler's switch on what. The handler reports progress to the WebRecorderBridge through
 * evaluateScript. handleMidiMessage plays live input directly. init must run before any method
 * that uses handler.
 */
package com.lanlatro.aipeilian.midi_support;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.lanlatro.aipeilian.midi_support.fluidsynth.FluidSynth;
import com.lanlatro.aipeilian.recorder.WebRecorderBridge;
import com.lanlatro.x5_webview.bean.AuditionData;
import com.lanlatro.x5_webview.bean.TickBean;

import app.common.AppLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MidiPlayer {
    /**
     * Stays null until the sound font has been copied and loaded, and becomes null again after
     * release().
     */
    private FluidSynth synth;
    private int channel;
    /**
     * Multiplies the tempo when ticks are converted to milliseconds, so a speed of 2.0 halves
     * every audition delay.
     */
    private double speed = 1.0f;
    private HandlerThread thread;
    private Handler handler;
    private WebRecorderBridge listener;
    /**
     * Drives audition timing, while bpm sets the metronome period. Both are set together by
     * startMetronome and setBeatParams; scheduleAudition also takes tempo from the score's
     * TempoData.
     */
    private int tempo = 0;// bpm
    private int bpm = 0;// bpm
    private int velocity = 0;
    /**
     * The tick of the last noteOn or cue the handler processed. resumePlayback skips groups at or
     * before it, and reset() sets it back to zero.
     */
    private int lastTick = 0;
    /**
     * Set by play(). When a handled tick equals it, the end message (what 7) is queued maxDuration
     * milliseconds later.
     */
    private int endTick = 0;
    private boolean playing = false;
    /**
     * Starts at 4 and is overwritten from the time data of each scheduled measure. The value
     * carries over into later scheduling calls.
     */
    private int beatType = 4;
    private int beatCount = 0;
    /**
     * Assigned only in scheduleAudition, and only when a larger duration is found, so it can only
     * grow.
     */
    private int maxDuration = 0;
    private AuditionData audition;
    /**
     * Holds the sound-font subscription. It is cleared at the start of every load so that a new
     * load replaces any pending one.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private MidiPlayer() {
    }

    /**
     * Silences channels 1 and 9 and drops queued noteOn, noteOff and end messages. Metronome beats
     * (what 3) and pre-beat cues (what 5) stay queued. The channels are silenced only once the
     * sound font has loaded and until release.
     */
    private void stopNotes() {
        if (synth != null) {
            synth.allNotesOff(1);
            synth.allNotesOff(9);
        }
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(7);
    }

    /**
     * 把 assets 中的文件复制到内部存储，返回最终可读取的文件；失败返回 null。
     *
     * @param context   任意 Context
     * @param assetName assets 下的文件名
     * @return 内部存储根目录下的 File 对象；若复制失败则为 null
     */
    private File copyAsset(Context context, String assetName) {
        // A null context means there is nothing to copy into, so the method returns null.
        if (context == null) return null;
        // 目标文件
        final File target = new File(context.getFilesDir(), assetName);
        // Data is written to a ".tmp" sibling first and renamed at the end, so the target never
        // holds a partly copied file.
        final File tmp = new File(target.getAbsolutePath() + ".tmp");
        // 确保父目录存在
        File parent = target.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        InputStream in = null;
        try {
            try {
                in = context.getAssets().open(assetName);
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop. Each pass writes only
                    // the len bytes actually read.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Any failed rename deletes the temporary file and reports failure as null.
        if (tmp.renameTo(target)) {
            return target;
        } else {
            tmp.delete();
            return null;
        }
    }

    private void loadSoundFont(Context context, String path) {
        // Disposes any earlier load before subscribing a new one.
        disposables.clear();
        // The stream emits exactly one value. A successful copy gives an absolute path. A failed
        // copy gives an empty path, which initSynth rejects, leaving synth null.
        Observable<String> flowable = Observable.create(e -> prepareSoundFont(context, path, e));
        // prepareSoundFont runs on the scheduler passed to subscribeOn, and onSoundFontReady runs
        // on the one passed to observeOn. Errors are only printed.
        disposables.add(flowable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onSoundFontReady,
                        Throwable::printStackTrace
                ));
    }

    /**
     * The JVM initializes the holder class on the first getInstance call, so the single instance
     * is created lazily and exactly once.
     */
    private static class SingletonHolder {
        private static final MidiPlayer instance = new MidiPlayer();
    }

    public static MidiPlayer getInstance() {
        return MidiPlayer.SingletonHolder.instance;
    }

    private void initSynth(String path) {
        if (TextUtils.isEmpty(path)) return;
        // Live input from handleMidiMessage plays on this channel, which is also the channel that
        // audition noteOffs (what 2) release.
        channel = 1;
        synth = new FluidSynth();
        synth.loadSoundFont(path);
    }

    private void prepareSoundFont(
            Context context,
            String name,
            ObservableEmitter<String> emitter
    ) throws Exception {
        File f = copyAsset(context, name);
        emitter.onNext((f != null && f.exists()) ? f.getAbsolutePath() : "");
    }

    private void onSoundFontReady(String path) throws Exception {
        initSynth(path);
    }

    /**
     * Turns each MidiData group into a pair of delayed messages per note: noteOn (what 1) at the
     * group's start and noteOff (what 2) after the note's duration. When fromPause is true,
     * already-played groups are skipped. Every remaining delay is then shifted back by the first
     * remaining group's delay, so playback restarts at once.
     */
    private void scheduleAudition(boolean fromPause) {
        if (null == audition) {
            return;
        }
        ArrayList<AuditionData.TempoData> tempos = audition.getTempoDataList();
        ArrayList<AuditionData.TimeData> times = audition.getTimeDataList();
        boolean flag = false;
        int deviationTime = 0;
        for (AuditionData.MidiData midiData : audition.getMidiDataList()) {
            int tick = midiData.getTick();
            // For example, with lastTick 960 and groups at ticks 480, 960 and 1440, only the group
            // at 1440 is scheduled.
            if (fromPause && lastTick != 0 && tick <= lastTick) {
                continue;
            }
            ArrayList<AuditionData.MidiData.MidiItem> midiItems = midiData.getMidiItems();
            AppLogger.Companion.getInstance().error("==tick:" + tick);
            int tickMs = 0;
            if (tick != 0) {
                //在音频工程中一拍 = 四分音符
                //同时响起的midi tick的这个值是一样的，这说明tickMs是这一组midi阶段性的时长
                tickMs = (int) (60.0d / (tempo * speed) / (4.0d / beatType * 480d / tick) * 1000);
            }
            // The first group kept on resume supplies the offset. If its tick maps to 1500 ms,
            // that group fires at 0 and each later group fires 1500 ms earlier than its raw delay.
            if (!flag && fromPause) {
                deviationTime = tickMs;
                flag = true;
            }
            if (midiItems.size() > 0) {
                // The measure of the group's first item decides the time data. beatType is updated
                // only after this group's tickMs is computed, so a change affects the following
                // groups.
                int measureId = midiItems.get(0).getMeasureId();
                for (AuditionData.TempoData tempoData : tempos) {
                    if (measureId == tempoData.getMeasureId()) {
                        //当前的tempo值；
                        tempo = tempoData.getTempo();
                        break;
                    }
                }
                for (AuditionData.TimeData timeData : times) {
                    if (measureId == timeData.getMeasureId()) {
                        beatType = timeData.getBeatType();
                        break;
                    }
                }
            }

            for (AuditionData.MidiData.MidiItem midiItem : midiItems) {
                int midiNote = midiItem.getPitch();
                int noteDuration = midiItem.getDuration();
                // The longest note starting at endTick decides how long after the last noteOn the
                // end message waits.
                if (tick == endTick && maxDuration < noteDuration) {
                    //看这个版本写的，当tick到了最后一个tick的时候，此时的音符时间
                    //最大的所对应的时间当做是最后一个音符时间
                    maxDuration = noteDuration;
                }

                Message msgStart = Message.obtain();
                msgStart.what = 1;
                msgStart.arg1 = midiNote;
                msgStart.arg2 = tick;
                // obj is left null, so the handler treats this as type 0: it plays on channel 1
                // and calls callbackPlayMidiNextTick with the tick.
                handler.sendMessageDelayed(msgStart, fromPause ? tickMs - deviationTime : tickMs);

                Message msgStop = Message.obtain();
                msgStop.what = 2;
                msgStop.arg1 = midiNote;
                // Durations are added directly to millisecond delays, so the note is released
                // duration ms after it starts.
                handler.sendMessageDelayed(msgStop, fromPause ? (tickMs - deviationTime + noteDuration) : (tickMs + noteDuration));
            }
        }
    }

    //TODO 发送动作任务
    public void scheduleTicks(List<TickBean> tickBeans, WebRecorderBridge listener) {
        this.listener = listener;

        for (int i = 0; i < tickBeans.size(); i++) {
            TickBean bean = tickBeans.get(i);
            int ticker = bean.getTick();
            int midiNote = bean.getPitch();
            Message msgStart = Message.obtain();
            msgStart.what = 5;
            msgStart.arg1 = midiNote;
            // Case 5 copies arg2 into lastTick. The handler's end check therefore compares endTick
            // with this index, or with -1 for the last cue.
            msgStart.arg2 = (i + 1) == tickBeans.size() ? -1 : i;// 最后一个标记为 -1
            // Case 5 does not read obj, so this value has no effect on how the cue is handled.
            msgStart.obj = 1;
            handler.sendMessageDelayed(msgStart, ticker);
        }
    }

    /**
     * Depends on lastTick still holding the last handled tick. Calling stop() keeps it, while
     * reset() zeroes it, so a resume after reset replays the whole audition.
     */
    public void resumePlayback() {
        scheduleAudition(true);
    }

    /**
     * The first beat is sent at once. Each handled beat queues the next one while playing stays
     * true.
     */
    public void startMetronome(int velocity, int tempo) {
        playing = true;
        beatCount = 0;
        this.velocity = velocity;
        bpm = tempo;
        this.tempo = tempo;
        handler.sendEmptyMessage(3);
    }

    /**
     * Clearing playing stops the self-rescheduling even if a beat is being handled. The removes
     * drop beats already queued.
     */
    public void stopMetronome() {
        playing = false;
        handler.removeMessages(3);
        handler.removeMessages(4);
    }

    public void reset() {
        lastTick = 0;
        beatCount = 0;
        stopNotes();
    }

    public void setBeatParams(int velocity, int tempo) {
        bpm = tempo;
        this.tempo = tempo;
        this.velocity = velocity;
    }

    /**
     * Takes effect only for audition events scheduled after the call. Events already queued keep
     * their delays.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * init checks synth for null, so a later init after release loads the sound font again. The
     * handler thread quits first, dropping the notes, cues and beats still queued on it, and a
     * sound-font load still under way is disposed, so it sets no synth after the release.
     */
    public void release() {
        if (null != thread) {
            thread.quit();
        }
        disposables.clear();
        if (null != synth) {
            synth.destroy();
        }
        synth = null;
    }

    public void init(Context mContext) {
        if (null == synth) {
            // The application context is passed because the load outlives the caller. Only handler
            // is ready when init returns; synth arrives later.
            loadSoundFont(mContext.getApplicationContext(), "GS.sf2");
            thread = new HandlerThread("midiPlay");
            thread.start();

            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    // Read once: null until the sound font has loaded, and again after release.
                    FluidSynth synth = MidiPlayer.this.synth;
                    switch (message.what) {
                        //noteOn
                        case 1:
                            // The handler stores the tick before notifying the page, so the value
                            // resumePlayback sees is the last noteOn that actually fired.
                            lastTick = message.arg2;
                            int type = 0;
                            if (message.obj != null && message.obj instanceof Integer) {
                                type = (int) message.obj;
                            }

                            if (listener != null) {
                                String tick = String.valueOf(lastTick);
                                // Type 1 plays on channel 0 and reports a pre-beat index. Every
                                // other type plays on channel 1 and reports the played tick. When
                                // there is no listener, no sound is played, nor before the sound
                                // font has loaded.
                                if (type == 1) {
                                    int midiType = 0;
                                    if (synth != null) synth.noteOn(midiType, message.arg1, 100);
                                    listener.evaluateScript("callbackPreBeatNextIndex", tick);
                                } else {
                                    int midiType = 1;
                                    if (synth != null) synth.noteOn(midiType, message.arg1, 100);
                                    listener.evaluateScript("callbackPlayMidiNextTick", tick);
                                }
                            }
                            // Reaching endTick queues the finish signal, so the page learns of the
                            // end after the longest final note has had its time; the notes of a
                            // final chord queue one signal between them.
                            if (lastTick == endTick) {
                                //lastTick等于endTick的时候
                                removeMessages(7);
                                Message msgStart = Message.obtain(handler, 7);
                                handler.sendMessageDelayed(msgStart, maxDuration);
                            }
                            break;
                        case 2:
                            if (synth != null) synth.noteOff(1, message.arg1);
                            break;
                        case 3:
                            //耗时操作不会阻塞主线程，可以放在这个地方
                            //drums
                            if (synth != null) synth.noteOn(9, 75, velocity);
                            beatCount++;
                            if (playing) {
                                // One beat every 60/bpm seconds. For example, bpm 120 gives 500
                                // ms.
                                sendEmptyMessageDelayed(3, (long) (60D / bpm * 1000));
                            }
                            break;
                        case 4:
                            removeMessages(3);
                            break;
                        case 5:
                            lastTick = message.arg2;

                            // Cues sound on channel 6 at a fixed velocity of 100 and report their
                            // index through callbackPreBeatNextIndex.
                            if (listener != null && synth != null && message != null) {
                                int midiType = 6;
                                synth.noteOn(midiType, message.arg1, 100);
                                listener.evaluateScript("callbackPreBeatNextIndex", String.valueOf(lastTick));
                            }
                            if (lastTick == endTick) {
                                //最后一拍的时候标识停止
                                Message msgStart = Message.obtain(handler, 7);
                                handler.sendMessageDelayed(msgStart, maxDuration);
                            }
                            break;
                        case 6:
                            if (synth != null) synth.noteOff(6, message.arg1);
                            break;
                        case 7:
                            if (listener != null) {
                                // -1 tells the page that playback has finished.
                                listener.evaluateScript("callbackPlayMidiNextTick", String.valueOf(-1));
                            }
                            break;
                    }
                }
            };
        }
    }


    public void stop() {
        stopNotes();
    }

    /**
     * Runs on the caller's thread, not the handler thread. Input is ignored until the sound font
     * has loaded.
     */
    public void handleMidiMessage(MidiMessage message) {
        AppLogger.Companion.getInstance().error("==play status:");
        if (synth == null) {
            return;
        }
        int status = message.getStatus();
        AppLogger.Companion.getInstance().error("==play status:" + status + "/" + (status & 0xf0));
        // Masking with 0xf0 drops the channel nibble. For example, status 0x93 becomes 0x90, so
        // notes from any input channel play on the player's own channel.
        switch (status & 0xf0) {
            case 0x80:
                AppLogger.Companion.getInstance().error("==0x90");
                synth.noteOff(channel, message.getData1());
                break;
            case 0x90:
                AppLogger.Companion.getInstance().error("==0x90");
                synth.noteOn(channel, message.getData1(), message.getData2());
                break;
            case 0x89:
                AppLogger.Companion.getInstance().error("==0x97");
                synth.noteOn(7, message.getData1(), message.getData2());
                break;
            case 0x97:
                AppLogger.Companion.getInstance().error("==0x97");
                synth.noteOn(7, message.getData1(), message.getData2());
                break;
            case 0x99:
                synth.noteOn(9, message.getData1(), message.getData2());
                break;
        }
    }


    /**
     * The lastTick argument becomes endTick, the tick that triggers the finish signal. It does not
     * change the lastTick field.
     */
    public void play(AuditionData audition, WebRecorderBridge listener, int lastTick) {
        this.listener = listener;
        this.endTick = lastTick;
        this.audition = audition;
        scheduleAudition(false);
    }
}
