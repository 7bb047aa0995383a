/*
 * Simulates a microphone by replaying a PCM file in fixed-size chunks on a background
 * HandlerThread. start() opens the file, creates the thread and handler and posts the first tick;
 * each tick reads chunkSize bytes at position, converts them to little-endian shorts, hands them
 * to Listener.onChunk and posts the next tick after intervalMs. pause() cancels pending ticks but
 * keeps position, stop() cancels them and closes the file, and release() quits the thread and
 * drops the listener. State is 1 stopped, 3 running, 4 paused, reported through notifyState.
 */
package com.lanlatro.aipeilian.recorder.pcm;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PcmSourceRecorder {

    private HandlerThread handlerThread;
    private Handler handler;

    private final Object stateLock = new Object();
    private final Object fileLock = new Object();

    private RandomAccessFile file;

    private int state = 1; // 1: 停止, 3: 运行中, 4: 暂停

    private final String path; //pcm文件路径
    private long position;     //文件读指针

    private final int intervalMs; //回传数据的时间时长
    private final int chunkSize;  //每次读取的buffer大小（字节数）
    private final boolean loop;   //是否循环读取文件

    private Listener listener;

    /**
     * @param path     文件路径
     * @param loop     是否循环读取
     * @param rate     采样率
     * @param bufferSize   每次读取buffer的大小，必须是偶数
     * @param listener 监听器，记录数据buffer，状态变更
     */
    public PcmSourceRecorder(String path, boolean loop, int rate, int bufferSize, Listener listener) {
        this.path = path;
        this.loop = loop;
        this.chunkSize = bufferSize; //依该值确定每次回调的时间时长
        // bufferSize counts bytes of 16-bit samples: rate 16000 and bufferSize 640 give 320 samples,
        // so 1000 * 640 / 32000 = 20 ms per tick.
        this.intervalMs = 1000 * bufferSize / (rate * 2);
        this.listener = listener;
    }

    private void tick() {
        // 开始从文件读取录音buffer模拟数据，并且回调回去
        readChunk();
    }


    private void notifyState(int theState) {
        setStateInternal(theState);
        if (listener != null) {
            listener.onStateChanged(theState);
        }
    }

    // 这里进入录制
    private void readChunk() {
        // stop() may close and drop the field from another thread; this tick keeps its handle, so
        // a closed file ends it with an IOException below instead of a NullPointerException.
        RandomAccessFile file = this.file;
        if (file != null) {
            //标记即将开始录制：触发状态机更新
            if (getState() != 3 && listener != null) {
                notifyState(3);
            }

            try {
                if (position >= file.length()) {
                    if (!loop) {
                        Log.d("PcmSourceRecord", ">>> 数据读取完毕，结束播放");
                        stop();
                        return;
                    } else {
                        Log.d("PcmSourceRecord", ">>> 从头重新播放");
                        // Looping restarts at byte 0 of the file, not after any header.
                        position = 0;
                    }
                }
                synchronized (fileLock) {
                    byte[] bytes = new byte[chunkSize];
                    file.seek(position);
                    // A final chunk shorter than chunkSize is read as far as the file goes and the
                    // rest stays silent; the next tick then finds the end and loops or stops.
                    file.read(bytes);

                    short[] shorts = new short[chunkSize / 2];
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                    if (listener != null) {
                        listener.onChunk(this, shorts);
                    }
                    // Position is taken from the file after the read so the next tick, which seeks
                    // explicitly, continues where this one ended.
                    position = file.getFilePointer();

                }
                scheduleNext();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }

    private void scheduleNext() {
        if (handler != null) {
            handler.postDelayed(() -> tick(), intervalMs);
        }
    }

    private void stopThread() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            // quitSafely lets already-due messages finish and exists only from API 18, so older
            // devices fall back to quit.
            if (Build.VERSION.SDK_INT >= 18) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
        handlerThread = null;
        handler = null;
    }

    private void resetState() {
        stopThread();
        listener = null;
        position = 0;
    }

    private void setStateInternal(int theState) {
        synchronized (stateLock) {
            state = theState;
        }
    }

    public int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    //是否正在回传数据
    public boolean isPlaying() {
        return getState() == 3;
    }

    // 暂停
    public void pause() {
        if (getState() != 3) return;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        notifyState(4);
    }

    // 结束
    public void release() {
        resetState();
    }


    /**
     * Opens the file, unless it is still open from before a pause, before the state check, then
     * creates the thread and handler only when missing; because pause() keeps position, the first
     * posted tick after a pause resumes where reading stopped.
     */
    public void start() throws FileNotFoundException {
        synchronized (fileLock) {
            if (file == null) file = new RandomAccessFile(path, "r");

        }
        if (getState() == 3) return;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("ByteBufferRecord Thread");
            handlerThread.start();
        }
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper());
        }

        scheduleNext();
    }


    public void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        notifyState(1);
        synchronized (fileLock) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            file = null;
            position = 0;
        }
    }

    public interface Listener {

        // 从随机pcm文件回传数据
        void onChunk(PcmSourceRecorder r, short[] buffer);

        // 记录模拟录制状态机状态
        void onStateChanged(int state);
    }

}
