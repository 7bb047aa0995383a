/*
 * Base class for the format-specific recorder threads. Producers call writeSamples from any thread
 * to queue copies of PCM chunks. On this HandlerThread's looper, message 1 runs recordLoop, which
 * calls the subclass's writeNextChunk to encode or write one chunk and posts itself again. The
 * constructor trims old files in the folder and opens the output before any subclass constructor
 * body runs. stopRecording sets stopped so recordLoop returns; the queued stop message then drains
 * the remaining chunks, calls finish, closes the stream, counts down the latch and quits the
 * looper.
 */
package com.lanlatro.aipeilian.recorder.writer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class AudioFileRecordThread extends HandlerThread implements AudioRecorder {
    /**
     * Synchronized because producers add on their own thread while the record thread removes index
     * 0, which makes the queue first in, first out.
     */
    protected List<PcmChunk> pendingChunks = Collections.synchronizedList(new ArrayList());
    protected FileOutputStream fileOutputStream;
    protected BufferedOutputStream bufferedStream;
    private CountDownLatch stopLatch;
    protected File outputFile;

    protected final int sampleRate;
    protected final int channelConfig;

    /**
     * The folder is trimmed only when it already holds at least this many entries, and the newest
     * maxFileCount - 1 files are kept, which leaves room for the new file.
     */
    private int maxFileCount = 10;
    private boolean stopped = false;
    private final String namePrefix;
    private RecordHandler handler;
    private final SimpleDateFormat dateFormat;
    private boolean paused;


    public AudioFileRecordThread(File saveFolder,String filePrefix, int bufferSize,
                                 int sampleRateInHz, int channelConfig,String suffix) {
        // The thread name carries the extension; "wav", for example, gives "wav Record Thread".
        super("" + suffix + " Record Thread");
        this.namePrefix = filePrefix;
        this.sampleRate = sampleRateInHz;
        this.channelConfig = channelConfig;

        if (!saveFolder.exists()) {
            saveFolder.mkdirs();
        } else {
            cleanupOldFiles(saveFolder);
        }
        // Timestamps have millisecond resolution, so two recorders with the same prefix get
        // distinct names unless they open in the same millisecond.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
        openOutput(saveFolder, suffix);
    }

    /**
     * Closes the stream before releasing any waiter, so a thread blocked on the latch sees a
     * complete file. The latch is then nulled, so it is counted down at most once.
     */
    private void completeStop(){
        closeStream();
        if (stopLatch != null) {
            stopLatch.countDown();
            stopLatch = null;
        }
    }


    private void closeStream(){
        if (bufferedStream != null) {
            try {
                bufferedStream.flush();
                bufferedStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries are sorted newest first, and everything from index maxFileCount - 1 onward is
     * deleted. With 12 entries, indices 9 to 11 go and 9 files remain. Subdirectories count toward
     * the threshold but are never deleted.
     */
    private void cleanupOldFiles(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null && children.length >= maxFileCount) {
                List<File> fileList = Arrays.asList(dir.listFiles());
                // 使用Collections.sort方法对文件列表按最后修改时间由新到旧排序
                Collections.sort(fileList, (file1, file2) -> {
                    long diff = file1.lastModified() - file2.lastModified();
                    if (diff > 0) {
                        return -1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                });
                for (int i = maxFileCount - 1; i < fileList.size(); i++) {
                    File file = fileList.get(i);
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Dispatches on message codes: 1 starts the record loop, 2 drains and shuts down, and 3 drains
     * and closes the stream.
     */
    private static class RecordHandler extends Handler {
        private AudioFileRecordThread recordThread;

        public RecordHandler(Looper looper, AudioFileRecordThread audioRecordThread) {
            super(looper);
            recordThread = audioRecordThread;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (recordThread.recordLoop()) sendEmptyMessage(1);
            } else if (msg.what == 2) {
                // The logged value is the sample count of the chunk just written, not the number
                // of chunks left. The loop that follows writes chunks until one call returns 0. A
                // chunk whose sample count is 0 also ends the drain.
                int leftSize = recordThread.writeNextChunk();
                Log.d("AudioFileRecordThread","AudioFileRecordThread onStop leftSize:" + leftSize);
                while (recordThread.writeNextChunk() > 0) {
                }
                // Pending messages are dropped first. finish then runs before completeStop, so a
                // subclass such as the MP3 writer can still write its tail into bufferedStream
                // before it is closed.
                removeCallbacksAndMessages(null);
                recordThread.finish();
                recordThread.completeStop();
                getLooper().quit();
            }else if (msg.what == 3){
                while (recordThread.writeNextChunk() > 0) {
                }
                recordThread.closeStream();
                ((CountDownLatch) msg.obj).countDown();
            }

        }
    }

    /**
     * Writes one chunk unless paused and returns true to be posted again, so the flush and stop
     * messages are handled between chunks; returns false on stopped.
     */
    private boolean recordLoop() {
        if (stopped) {
            return false;
        }
        if (!paused){
            writeNextChunk();
        }
        return true;
    }

    abstract void finish();

    @Override
    public void startRecording() {
        // start() has to come first: getLooper() waits until the thread has prepared its looper.
        start();
        handler = new RecordHandler(getLooper(), this);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void writeSamples(short[] audioData, int sampleCount) {
        // PcmChunk clones the array, so the caller may reuse its buffer right after this call
        // returns.
        pendingChunks.add(new PcmChunk(audioData, sampleCount));
    }

    @Override
    public File stopRecording() {
        stopped = true;
        if (handler != null) {
            handler.sendEmptyMessage(2);
            handler = null;
        }
        return outputFile;
    }

    @Override
    public void release() {
        stopRecording();
        handler = null;
    }

    @Override
    public void openOutput(File outDir, String extension) {
        outputFile = new File(outDir, buildFileName("", extension));
        try {
            fileOutputStream = new FileOutputStream(outputFile);
            bufferedStream = new BufferedOutputStream(fileOutputStream);
        } catch (FileNotFoundException e) {
        }
    }

    @Override
    public File flushRecording() {
        pauseRecord();
        if (handler != null) {
            CountDownLatch flushed = new CountDownLatch(1);
            handler.obtainMessage(3, flushed).sendToTarget();
            try {
                // Waits until the record thread has drained and closed the file, so the caller
                // can open the next one.
                flushed.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return outputFile;
    }

    @Override
    public void unpause() {
        resumeRecord();
    }

    @Override
    public void resumeRecord() {
        paused = false;
    }

    /**
     * With no prefix, the name is a random UUID plus the extension, because openOutput passes an
     * empty suffix. With prefix "take" and extension "wav", it becomes "take-<timestamp>.wav".
     */
    String buildFileName(String suffix, String extension) {
        return (TextUtils.isEmpty(namePrefix) ? String.format("%s.%s",
                TextUtils.isEmpty(suffix) ? UUID.randomUUID().toString() : suffix, extension)
                : String.format("%s-%s.%s", namePrefix, dateFormat.format(new Date()),
                extension));
    }

    @Override
    public void pauseRecord() {
        paused = true;
    }

    /**
     * Holds a private copy of the samples. sampleCount is stored as given and may differ from the
     * array length: subclasses write the whole array but return the count.
     */
    static class PcmChunk {
        private short[] samples;
        private int sampleCount;

        public PcmChunk(short[] samples, int sampleCount) {
            this.samples = samples.clone();
            this.sampleCount = sampleCount;
        }

        public short[] getSamples() {
            return samples;
        }

        public int getSampleCount() {
            return sampleCount;
        }
    }

    /**
     * Converts an integer value to a byte array.
     *
     * @param value the integer value to convert.
     * @return the byte array representation of the integer value.
     */
    byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            for (int i = 3; i >= 0; i--) {
                result[i] = (byte)(value & 0xFF);
                value >>= 8;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                result[i] = (byte)(value & 0xFF);
                value >>= 8;
            }
        }
        return result;
    }

    /**
     * Converts an array of shorts to an array of bytes.
     *
     * @param shorts the array of shorts to convert.
     * @return the array of bytes resulting from the conversion.
     */
    byte[] shortsToBytes(short[] shorts) {
        // Keeps the first two bytes of each intToBytes result. On a little-endian device every
        // sample becomes its low byte then its high byte, so -2 gives 0xFE, 0xFF.
        byte[] result = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            byte[] intBytes = intToBytes((int)shorts[i]);
            for (int j = 0; j < 2; j++) {
                result[i * 2 + j] = intBytes[j];
            }
        }
        return result;
    }

    abstract int writeNextChunk();

    @Override
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.stopLatch = countDownLatch;
    }
}
