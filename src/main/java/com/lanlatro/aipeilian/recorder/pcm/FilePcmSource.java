/*
 * Plays a WAV file as raw PCM by opening it read-only and skipping a fixed 44-byte header, so
 * offsets below 44 are never reachable through either seek method. seek() moves by a time offset
 * and seekTo() by absolute bytes, and both record replayEnd for isInReplay().
 */
package com.lanlatro.aipeilian.recorder.pcm;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FilePcmSource extends AbstractPcmSource {

    public FilePcmSource(String path, int sampleRate, int channels) {
        super(path, sampleRate, channels);
    }

    // start()与release()/seek()方法竞争fileLock
    @Override
    public void start() {
        // Calling start() again while started does nothing; otherwise a new file handle replaces
        // the field, and any failure puts the state back to 0.
        if (getState() == 3) return;
        synchronized (fileLock) {
            try {
                file = new RandomAccessFile(path, "r");
                file.seek(44); // 跳过44字节的wav头
                setState(1);
                setState(3);
            } catch (Exception e) {
                e.printStackTrace();
                setState(0);
            }

        }
    }

    @Override
    public long seek(long offsetMillis) {
        synchronized (fileLock) {
            // 换算为字节偏移：偏移/1000 * 采样率 * 2
            float duration = offsetMillis * 1.0f / 1000.0f;
            try {
                long curPos = file.getFilePointer();
                // Whole samples first, so the byte offset stays on a 16-bit sample boundary.
                long seekPos = (long) (duration * sampleRate) * 2 + curPos;
                seekPos = seekPos < 44 ? 44 : seekPos;
                try {
                    file.seek(seekPos);
                    long reallySeekPos = file.getFilePointer();
                    replayEnd = Math.max(reallySeekPos, curPos);
                    return reallySeekPos;
                } catch (IOException e2){
                    e2.printStackTrace();
                    // If the seek itself fails, the computed target is returned although the
                    // pointer may not have moved; only a failed getFilePointer yields -1.
                    return seekPos;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    @Override
    public long seekTo(long absoluteOffsetBytes) {
        // No unit conversion here: the value is a byte offset from the start of the file, header
        // included.
        if (absoluteOffsetBytes < 44) absoluteOffsetBytes = 44;
        long result;
        synchronized (fileLock) {
            try {
                long curPos = file.getFilePointer();
                file.seek(absoluteOffsetBytes);
                result = file.getFilePointer();
                replayEnd = Math.max(result, curPos);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return result;
    }
}
