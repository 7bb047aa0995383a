/*
 * Plays one audio clip at a time through a single shared MediaPlayer, taking the source from a
 * path remembered for the URL, from a file already on storage, or from a fresh download. Every
 * route ends in startPlayback, which resets the player, sets the data source and prepares
 * asynchronously; onPrepared then applies the seek, fills a stack of progress tasks and starts
 * playback. Timed messages on a background HandlerThread walk through that stack and post
 * PlaybackCallback.onProgress to the main thread. Each state change goes through setState and is
 * passed to the registered PlayerStateListeners. A bound Lifecycle runs stop on ON_DESTROY;
 * release also frees the player and quits the thread.
 */
package com.lanlatro.aipeilian.afiletool.ts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.lanlatro.aipeilian.d.DownloadItem;
import com.lanlatro.aipeilian.d.Downloader;
import com.lanlatro.aipeilian.d.FileCacheHelper;
import com.lanlatro.aipeilian.d.k.DownloadListener;
import com.lanlatro.aipeilian.d.l.DownloadModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 播放音频TTS
 */
public class TTSPlayer implements LifecycleObserver {
    private static final String TAG = "TTSPlayer";
    // 播放器状态
    private static final int STATE_UNKNOWN = -1;
    /**
     * Compared by value in setState; STATE_ERROR and STATE_DOWNLOAD_FAILED are also the codes
     * handed to PlaybackCallback.onPlaybackError.
     */
    private static final int STATE_RELEASED = 0;
    private static final int STATE_IDLE = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_ERROR = 5;
    private static final int STATE_COMPLETE = 6;
    private static final int STATE_DOWNLOAD_SUCCESS = 7;
    private static final int STATE_DOWNLOAD_FAILED = 8;

    private MediaPlayer mediaPlayer;
    // 缓存音频文件
    private androidx.collection.LruCache<String, String> cache = new androidx.collection.LruCache<>(100);
    private int playerState;
    private final Object stateLock = new Object();
    /**
     * Message code for progress messages; DurationCallbackHandler returns false for any other
     * code.
     */
    private static final int CALLBACK_WHAT = 17;
    /**
     * Used by runOnMainThread so that onProgress, which is raised on the duration thread, reaches
     * the callback on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PlayerStateListener> listeners = new ArrayList<>();
    /**
     * Set only by registerLifecycle when autoDispose is true; stop and release clear it.
     */
    private Lifecycle lifecycle;
    /**
     * Bound to handlerThread's looper and created lazily in startPlayback; releaseHandlerThread
     * sets it to null so the next playback builds a new one.
     */
    private Handler handler;
    /**
     * Holds tasks so that pop returns the earliest remaining task; filled in onPrepared and
     * consumed one task per timed message.
     */
    private Stack<PlaybackTask> segmentStack;
    /**
     * Keeps the current DurationCallback; startPlayback replaces it and stop clears it, so
     * messages that are still queued report to the newest callback or to none.
     */
    private TTSPlayer.DurationCallbackHandler durationHandler;
    /**
     * Reset to 0 before each source is set and updated by the seek action in onPrepared;
     * fillSegmentStack and scheduleInitialDuration read it.
     */
    private int seekPosition;
    private HandlerThread handlerThread;

    /**
     * The holder class is initialised on the first getInstance call, so the JVM creates the single
     * instance once and in a thread-safe way.
     */
    private static class SingletonHolder {
        private static final TTSPlayer instance = new TTSPlayer();
    }

    /**
     * onProgress receives the task index, the task's durationMs and the player's current position,
     * and always arrives on the main thread.
     */
    public interface PlaybackCallback {
        void onPlaybackError(int what, String errorMessage);

        void onProgress(int position, long duration, long currTime);

        void onComplete();
    }

    /**
     * Creating the player here means playerState starts at STATE_IDLE, without notifying any
     * listener.
     */
    private TTSPlayer() {
        createPlayer();
    }

    public static TTSPlayer getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 播放
     *
     * @param ctx       activity上下文
     * @param lifecycle Lifecycle 自动绑定生命周期 null 不自动绑定
     * @param url       传入url给播放器
     * @param callback  回调进度
     * @param seekPosition seek to 位置 ms
     */
    public void playUrl(Context ctx, Lifecycle lifecycle, String url, PlaybackCallback callback, int seekPosition, PlaybackTask... tasks) {
        playRemoteUrl(ctx, lifecycle, url, true, true, callback, seekPosition, tasks);
    }

    /**
     * 远程下载音频文件 将文件缓存到本地存储中
     * 优先播放内存缓存 然后缓存文件 通过{@link FileCacheHelper#getCacheFile(Context, String, int)}获取缓存文件
     *
     * @param ctx        activity上下文
     * @param lifecycle  生命周期对象
     * @param url        传入url给播放器
     * @param useRxJava  是否使用RxJava下载
     * @param autoDispose 是否绑定生命周期，销毁时停止播放
     * @param callback   回调进度
     * @param seekPosition seek to 位置 ms
     */
    public void playRemoteUrl(Context ctx, Lifecycle lifecycle, String url, boolean useRxJava, boolean autoDispose, PlaybackCallback callback, int seekPosition, PlaybackTask... tasks) {
        // Only http and https URLs pass; anything else fails before the lifecycle is bound or the
        // cache is read.
        if (!URLUtil.isNetworkUrl(url)) {
            setState(STATE_ERROR, url + " is not network url");
            if (callback != null)
                callback.onPlaybackError(STATE_ERROR, url + " is not network url");
            return;
        }
        // Binding happens before any lookup, so a destroy during a download still triggers stop.
        registerLifecycle(lifecycle, autoDispose);
        // Lookup order is the remembered path, then the storage cache file, then a download.
        String path = cache.get(url);
        MediaPlayerAction sourceAction;
        // 内存缓存存在
        if (!TextUtils.isEmpty(path)) {
            File fileCache = new File(path);
            // If the remembered file has since been deleted or can't be read, the code falls
            // through to the storage check.
            if (fileCache.exists() && fileCache.canRead()) {
                Log.d(TAG, url + "already in memory cache use cache " + path);
                sourceAction = (mp) -> setMemoryCacheSource(fileCache, mp);
                startPlayback(sourceAction, createSeekAction(seekPosition), callback, tasks);
                return;
            }
        }
        // 缓存文件存在
        File cache = FileCacheHelper.getCacheFile(ctx, url, 3);
        if (cache != null && cache.exists() && cache.canRead()) {
            Log.d(TAG, url + " already in storage cache use cache " + cache.getAbsolutePath());
            // Remembers the path so the next call for this URL skips the storage lookup.
            this.cache.put(url, cache.getAbsolutePath());
            sourceAction = (mp) -> setStorageCacheSource(cache, mp);
            startPlayback(sourceAction, createSeekAction(seekPosition), callback, tasks);
            return;
        }
        // 都没有 重新下载
        Log.d(TAG, String.format("start download use RxJava:%b ", useRxJava));
        // 下载
        if (useRxJava) {
            Consumer<String> success = (filePath) -> onDownloadFinished(url, seekPosition, callback, tasks, filePath);
            Consumer<Throwable> error = (throwable) -> onDownloadError(url, callback, throwable);
            DownloadModel downloadModel = new DownloadModel("https://baidu.com", url, FileCacheHelper.getCacheDir(ctx, 3), null, 2, null);
            downloadModel.setPresetFile(cache);
            // RetryWithDelay(1, 1000) allows one more attempt 1000 ms after the first failure.
            Observable observable = downloadModel.download()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retryWhen(new RetryWithDelay(1, 1000));
            // With a lifecycle, the subscription is scoped to ON_DESTROY through
            // AndroidLifecycleScopeProvider and is made on the main thread; without one, it is
            // subscribed directly.
            if (lifecycle != null) {
                runOnMainThread(() -> {
                    ((ObservableSubscribeProxy) observable.as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycle, Lifecycle.Event.ON_DESTROY)))).subscribe(success, error);
                });
            } else {
                observable.subscribe(success, error);
            }
        } else {
            // The resulting file is played directly but, unlike on the RxJava path, its path is
            // not stored in the URL cache.
            Downloader.getInstance(ctx.getApplicationContext()).download(0, System.currentTimeMillis() + "", url, new DownloadListener() {
                @Override
                public void onError(DownloadItem downloadItem, int errorCode, String message) {
                    Log.e(TAG, "onDownloadFailed: " + message + ". retry use remote url original");
                    setState(STATE_DOWNLOAD_FAILED, message + ". retry use remote url original");
                    if (callback != null)
                        callback.onPlaybackError(STATE_DOWNLOAD_FAILED, message);
                }

                @Override
                public void onComplete(DownloadItem downloadItem, File file) {
                    Log.d(TAG, "onDownloadSucceeded url: " + url + " file:" + file.getAbsolutePath());
                    setState(STATE_DOWNLOAD_SUCCESS, "url: " + url + " file:" + file.getAbsolutePath());
                    startPlayback(player -> setFileSourceByPath(file.getAbsolutePath(), player), createSeekAction(seekPosition), callback, tasks);
                }
            });
        }
    }

    /**
     * 播放缓存文件
     *
     * @param seekPosition seek to 位置 ms
     */
    public void playFile(File file, Lifecycle lifecycle, boolean autoDispose, PlaybackCallback callback, int seekPosition, PlaybackTask... tasks) {
        // No URL check and no cache lookup are done here; a missing file is only reported to
        // listeners by setDataSourceFile.
        registerLifecycle(lifecycle, autoDispose);
        startPlayback((player) -> setCacheFileSource(file, player), createSeekAction(seekPosition), callback, tasks);
    }

    /**
     * The singleton stays usable after release, because startPlayback recreates the player through
     * ensurePlayer and builds a new HandlerThread.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        releaseHandlerThread();
        if (this.lifecycle != null)
            lifecycle.removeObserver(this);
        this.lifecycle = null;
        setState(STATE_RELEASED, "release");
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Also runs as a lifecycle observer on ON_DESTROY. Clearing the queued messages and the task
     * stack, and detaching the duration callback, stops any further onProgress to the old
     * callback. An IllegalStateException from stopping a player in a state where stop isn't
     * allowed is only printed, so the state still becomes STATE_STOPPED.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public synchronized void stop() {
        if (this.lifecycle != null)
            lifecycle.removeObserver(this);
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (segmentStack != null)
            segmentStack.clear();
        // 断开
        if (durationHandler != null) {
            durationHandler.setCallback(null);
        }
        segmentStack = null;
        lifecycle = null;
        try {
            if (mediaPlayer != null)
                mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        setState(STATE_STOPPED, "stop");
    }

    /**
     * 设置缓存文件为数据源
     *
     * @param source     文件Source
     * @param mediaPlayer Player instance
     */
    private void setCacheFileSource(File source, MediaPlayer mediaPlayer) {
        setDataSourceFile(mediaPlayer, source);
    }

    private void setFileSourceByPath(String downloadPath, MediaPlayer mediaPlayer) {
        File file = new File(downloadPath);
        setDataSourceFile(mediaPlayer, file);
    }

    /**
     * 设置文件路径
     *
     * @param source     文件Source
     * @param mediaPlayer Player instance
     */
    private void setDataSourceFile(MediaPlayer mediaPlayer, File source) {
        // A null or missing file only notifies listeners with STATE_ERROR and leaves playerState
        // unchanged; an IOException is only printed.
        try {
            if (source != null && source.exists()) {
                // 设置后即可关闭文件流
                try (FileInputStream inputStream = new FileInputStream(source)) {
                    mediaPlayer.setDataSource(inputStream.getFD());
                }
            } else
                notifyStateChanged(mediaPlayer, STATE_ERROR, source == null ? "file is null" : source.getAbsolutePath() + " is not exists");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置内存缓存文件为数据源
     *
     * @param source     文件Source
     * @param mediaPlayer Player instance
     */
    private void setMemoryCacheSource(File source, MediaPlayer mediaPlayer) {
        setDataSourceFile(mediaPlayer, source);
    }

    /**
     * 设置本地缓存文件为数据源
     *
     * @param source     文件Source
     * @param mediaPlayer Player instance
     */
    private void setStorageCacheSource(File source, MediaPlayer mediaPlayer) {
        setDataSourceFile(mediaPlayer, source);
    }

    private void registerLifecycle(Lifecycle lifecycle, boolean autoDispose) {
        // When either condition fails, a lifecycle registered earlier stays in place; otherwise
        // the new one replaces it, so only its destroy stops the playback.
        if (autoDispose && lifecycle != null) {
            if (this.lifecycle != null)
                this.lifecycle.removeObserver(this);
            this.lifecycle = lifecycle;
            this.lifecycle.addObserver(this);
        }
    }

    private void createPlayer() {
        mediaPlayer = new MediaPlayer();
        playerState = STATE_IDLE;
    }

    /**
     * 重置播放器，设置数据源并异步准备播放
     *
     * @param sourceAction   设置数据源
     * @param preparedAction 准备完成后执行
     * @param callback 回调进度
     * @param tasks    进度回调节点
     */
    private void startPlayback(MediaPlayerAction sourceAction, MediaPlayerAction preparedAction, PlaybackCallback callback, PlaybackTask... tasks) {
        // The order is fixed: reset returns the player to idle so setDataSource is allowed, the
        // source is set, listeners are attached, and prepareAsync starts preparing. The seek and
        // the task scheduling wait for onPrepared.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The thread is created once and reused across playbacks until release.
            if (handlerThread == null) {
                handlerThread = new HandlerThread("play tts duration Thread");
                handlerThread.start();
            }
            // A fresh DurationCallback is made on each call so progress goes to this call's
            // PlaybackCallback.
            TTSPlayer.DurationCallback durationCallback = (task) -> onSegmentDurationElapsed(callback, task);
            if (handler == null) { // 设置定时器
                durationHandler = new TTSPlayer.DurationCallbackHandler(durationCallback);
                handler = new Handler(handlerThread.getLooper(), durationHandler);
            } else {
                durationHandler.setCallback(durationCallback);
            }
            // 开始
            ensurePlayer();
            mediaPlayer.reset();
            // Cleared so that a seek from an earlier playback can't filter this playback's tasks
            // before its own seek action runs.
            seekPosition = 0;
            if (sourceAction != null)
                sourceAction.accept(mediaPlayer);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener((mp, what, extra) -> handlePlayerError(callback, mp, what, extra));
            mediaPlayer.setOnPreparedListener((mp) -> onPrepared(preparedAction, tasks, mp));
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnCompletionListener((mp) -> onCompletion(callback, mp));
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onPlaybackError(STATE_ERROR, e.getMessage());
        }
    }

    /**
     * Listeners hear onCompleted before the state becomes STATE_COMPLETE, and the caller's
     * onComplete runs last.
     */
    private void onCompletion(PlaybackCallback callback, MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        // 执行回调
        notifyCompleted(mp);
        setState(STATE_COMPLETE, "");
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * The seek action runs first so seekPosition is set before fillSegmentStack filters the tasks;
     * messages left from an earlier playback are removed before the first new one is scheduled.
     */
    private void onPrepared(MediaPlayerAction action, PlaybackTask[] tasks, MediaPlayer mp) {
        Log.d(TAG, "onPrepared duration: " + mp.getDuration());
        if (action != null)
            action.accept(mediaPlayer);
        fillSegmentStack(tasks);
        mediaPlayer.start();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        scheduleInitialDuration();
        setState(STATE_STARTED, "onPrepared duration: " + mp.getDuration());
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so it doesn't go on to call the
     * completion listener.
     */
    private boolean handlePlayerError(PlaybackCallback callback, MediaPlayer mp, int what, int extra) {
        notifyError(mp, what, extra);
        setState(STATE_ERROR, String.format("mediaPlayer onError what:%d,extra:%d", what, extra));
        if (callback != null)
            callback.onPlaybackError(STATE_ERROR, String.format("mediaPlayer onError what:%d,extra:%d", what, extra));
        return true;
    }

    private void notifyCompleted(MediaPlayer mp) {
        for (PlayerStateListener listener : this.listeners) {
            listener.onCompleted(mp);
        }
    }

    private void notifyError(MediaPlayer mp, int what, int extra) {
        for (PlayerStateListener listener : this.listeners) {
            listener.onError(mp, what, extra);
        }
    }

    private void notifyStateChanged(MediaPlayer mp, int state, String extra) {
        for (PlayerStateListener listener : this.listeners) {
            listener.onStateChanged(mp, state, describeState(state), extra);
        }
    }

    /**
     * The download failure only reaches the state and the callback; nothing is played.
     */
    private void onDownloadError(String url, PlaybackCallback callback, Throwable throwable) throws Exception {
        setState(STATE_DOWNLOAD_FAILED, throwable.getMessage());
        Log.e(TAG, "onDownloadFailed: " + throwable.getMessage() + " use remote url original:" + url);
        if (callback != null)
            callback.onPlaybackError(STATE_DOWNLOAD_FAILED, throwable.getMessage());
    }

    private void onDownloadFinished(String url, int seekPosition, PlaybackCallback callback, PlaybackTask[] tasks, String filePath) throws Exception {
        // A blank path or an unreadable file counts as STATE_DOWNLOAD_FAILED and is not retried
        // here.
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists() && new File(filePath).canRead()) {
            Log.d(TAG, "download finished url: " + url + " in file:" + filePath);
            cache.put(url, filePath);
            startPlayback(player -> setFileSourceByPath(filePath, player), createSeekAction(seekPosition), callback, tasks);
            // Playback is started before the state becomes STATE_DOWNLOAD_SUCCESS, so
            // STATE_STARTED arrives later from onPrepared.
            setState(STATE_DOWNLOAD_SUCCESS, "url: " + url + " file:" + filePath);
        } else {
            setState(STATE_DOWNLOAD_FAILED, url);
            Log.e(TAG, "onDownloadFailed: maybe file is empty. retry use remote url original");
            if (null != callback)
                callback.onPlaybackError(STATE_DOWNLOAD_FAILED, "maybe file is empty");
        }
    }

    /**
     * Runs on the duration thread. Each firing first schedules the next popped task, then reports
     * this one unless it is immediate, and only while the player is playing or the state is
     * STATE_STARTED. Example with tasks (0, 1000 ms) and (1, 3000 ms) and no seek: an immediate
     * copy of task 0 fires at 1000 ms and sends task 0 with delay 1000−1000=0; task 0 then fires,
     * sends task 1 with delay 3000−1000=2000 and reports index 0; task 1 fires near 3000 ms and
     * reports index 1.
     */
    private void onSegmentDurationElapsed(PlaybackCallback callback, PlaybackTask task) {
        if (task != null) {
            if (callback != null && (mediaPlayer != null && mediaPlayer.isPlaying() || playerState == STATE_STARTED)) {
                postNextDurationCallBack(task.durationMs);
                if (!task.immediate) {
                    this.runOnMainThread(() -> callback.onProgress(task.index, task.durationMs, mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0));
                }
            }
        }
    }

    /**
     * Peeks rather than pops, so the real first task is popped by the first firing. It waits until
     * the first task's time from the playback position (1000 ms gives 1000 ms without a seek).
     */
    private void scheduleInitialDuration() {
        if (segmentStack != null && !segmentStack.isEmpty()) {
            PlaybackTask first = segmentStack.peek();
            if (first != null) {
                PlaybackTask nextTask = new PlaybackTask(true, first.index, first.durationMs);
                // 说明没有从偏移量播放
                if (seekPosition == 0) {
                    sendDurationMessage(nextTask, first.durationMs);
                } else {
                    sendDurationMessage(nextTask, first.durationMs - seekPosition);
                }
            }
        }
    }

    /**
     * 同步状态
     *
     * @param newState     状态值 见 STATE_ 常量
     * @param playerMessage 自定义描述
     */
    private void setState(int newState, String playerMessage) {
        // Setting the current state again is dropped, so two errors in a row notify listeners only
        // once.
        if (this.playerState == newState)
            return;
        synchronized (stateLock) {
            this.playerState = newState;
        }
        // 通知订阅者
        notifyStateChanged(mediaPlayer, newState, playerMessage);
    }

    /**
     * player state description
     *
     * @param playerState 状态值 见 STATE_ 常量
     * @return desc
     */
    private String describeState(int playerState) {
        switch (playerState) {
            case STATE_STARTED:
                return "player state started";

            case STATE_PAUSED:
                return "player state paused";

            case STATE_COMPLETE:
                return "player state complete";

            case STATE_STOPPED:
                return "player state stopped";

            case STATE_IDLE:
                return "player state idle";

            case STATE_RELEASED:
                return "player state released";

            case STATE_ERROR:
                return "player state error";

            case STATE_UNKNOWN:
                return "player state unknown";

            case STATE_DOWNLOAD_SUCCESS:
                return "player download success";


            case STATE_DOWNLOAD_FAILED:
                return "player download failed";

            // Covers any code not listed above.
            default:
                return "unknown status if u define";
        }
    }

    /**
     * ensure the MediaPlayer is instantiated
     */
    private void ensurePlayer() {
        // Needed after release, which sets mediaPlayer to null.
        if (mediaPlayer == null) {
            createPlayer();
        }
    }

    /**
     * Delays are differences of durationMs, so each durationMs counts from the start of the clip:
     * 1000 then 3000 gives a delay of 2000. A negative difference is treated as 0 by Handler.
     */
    private synchronized void postNextDurationCallBack(long preDuration) {
        if (segmentStack != null && !segmentStack.isEmpty()) {
            PlaybackTask next = segmentStack.pop();
            Log.d(TAG, String.format("postNextDurationCallBack: index:%d, duration:%s, preDuration:%s", next.index, next.durationMs, preDuration));
            if (next != null) {
                sendDurationMessage(next, next.durationMs - preDuration);
            }
        }
    }

    /**
     * Runs inside onPrepared; it always records seekPosition, even 0, but seeks only when the
     * value is positive.
     */
    private final MediaPlayerAction createSeekAction(int seekPosition) {
        return player -> seekTo(seekPosition, player);
    }

    private void seekTo(int seekPosition, MediaPlayer mediaPlayer) {
        this.seekPosition = seekPosition;
        if (seekPosition > 0)
            mediaPlayer.seekTo(seekPosition);
    }

    @FunctionalInterface
    private interface MediaPlayerAction {
        void accept(MediaPlayer mp);
    }

    /**
     * On API 18 and later, quitSafely lets messages that are already due run and drops later ones;
     * the nulled fields make the next startPlayback build a fresh thread and handler.
     */
    private void releaseHandlerThread() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                handlerThread.quitSafely();
            else
                handlerThread.quit();
        }
        handlerThread = null;
        handler = null;
        durationHandler = null;
    }

    /**
     * Runs the task inline when the caller is already on the main thread, so the order matches a
     * direct call.
     */
    private void runOnMainThread(Runnable r) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Empty varargs arrive as an empty array, which clears the stack. Pushing from the last task
     * puts the first one on top. Tasks ending before the seek are dropped: with durations 1000 and
     * 3000 and a seek to 2000, only the 3000 task stays.
     */
    private void fillSegmentStack(PlaybackTask[] tasks) {
        if (null != tasks) {
            // 反转，取出先出栈
            if (null == segmentStack)
                segmentStack = new Stack<>();
            else
                segmentStack.clear();
            for (int i = tasks.length - 1; i >= 0; i--) {
                // 说明要播放的位置在队列开始之后
                if (tasks[i].durationMs >= seekPosition) {
                    segmentStack.push(tasks[i]);
                }
            }
        }
    }

    /**
     * handler must be non-null; startPlayback creates it before prepareAsync, so the prepared and
     * progress paths can rely on it.
     */
    private void sendDurationMessage(PlaybackTask task, long delayMillis) {
        Message message = handler.obtainMessage();
        message.what = CALLBACK_WHAT;
        message.obj = task;
        handler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Being static, it holds no reference to the player object. Messages that arrive after stop
     * nulls the callback are still consumed (true) and simply dropped.
     */
    private static final class DurationCallbackHandler implements Handler.Callback {
        private TTSPlayer.DurationCallback callback;

        public DurationCallbackHandler(TTSPlayer.DurationCallback callback) {
            this.callback = callback;
        }

        void setCallback(TTSPlayer.DurationCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == CALLBACK_WHAT) {
                if (msg.obj instanceof PlaybackTask) {
                    PlaybackTask task = (PlaybackTask) msg.obj;

                    if (callback != null) {
                        callback.onDuration(task);
                    }
                }
                return true;
            }
            return false;
        }
    }

    private interface DurationCallback {
        void onDuration(PlaybackTask task);
    }

    /**
     * Media player status listener
     */
    public interface PlayerStateListener {
        /**
         * callback when player state changed
         *
         * @param player 播放器
         * @param state  状态值 见 STATE_ 常量
         * @param msg    customized from this project
         */
        void onStateChanged(MediaPlayer player, int state, String stateDesc, String msg);

        /**
         * Called before the state becomes STATE_COMPLETE.
         */
        void onCompleted(MediaPlayer player);

        /**
         * Receives MediaPlayer's raw what and extra before the state becomes STATE_ERROR.
         */
        void onError(MediaPlayer player, int what, int extra);
    }
}
