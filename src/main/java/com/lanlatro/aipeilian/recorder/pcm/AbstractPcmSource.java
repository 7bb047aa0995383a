/*
 * Shared base for PCM sources backed by a RandomAccessFile: subclasses open and position the file
 * in start(), then read() pulls little-endian 16-bit samples from the current pointer. fileLock
 * serialises every access to file, so release() cannot close it in the middle of a read or seek,
 * while stateLock guards only the state integer. Subclass seeks write replayEnd, which lets
 * isInReplay() report that the pointer is still behind where it stood before a backward jump.
 */
package com.lanlatro.aipeilian.recorder.pcm;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AbstractPcmSource implements PlaybackSource {
    protected final Object stateLock = new Object();
    protected final Object fileLock = new Object();

    protected RandomAccessFile file;
    protected int state = 0; // 0: 未初始化, 1: 就绪/停止, 3: 已开始
    protected long replayEnd;

    protected final String path;
    /**
     * Holds the sample rate passed to the constructor; FilePcmSource.seek multiplies it by 2 bytes
     * per sample to turn seconds into bytes.
     */
    protected final int sampleRate;
    protected boolean debug;

    public AbstractPcmSource(String path, int sampleRate, int channels) {
        this.path = path;
        this.sampleRate = sampleRate;
    }

    @Override public void setDebug(boolean isDebug){
        this.debug = isDebug;
    }

    /**
     * 读模拟流
     * @param buffer   接收端buffer，数据会被拷贝进此
     * @param posInShorts   写入buffer时的偏移（short）
     * @param sizeInShorts  要求填满buffer预留的数量，注意unit是short，不是byte
     * @return  返回读入buffer的short数量，读取失败或已到文件末尾时返回0
     */
    @Override
    public int read(short[] buffer, int posInShorts, int sizeInShorts) {
        // The file must have been opened by start(); a null file raises a NullPointerException
        // that is not caught here. Returns 0 when the pointer already sits at the file end, and
        // when fewer than sizeInShorts*2 bytes remain readFully throws EOFException, caught below,
        // so a partial final block also yields 0.
        RandomAccessFile raf;
        synchronized (fileLock) {
            raf = file;
            try {
                if (raf.getFilePointer() == raf.length()) {
                    return 0;
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            int bytesSize = sizeInShorts*2;
            byte[]bytes = new byte[bytesSize];
            try {
                raf.readFully(bytes, 0, bytesSize);
                // Decodes the bytes as little-endian 16-bit samples into buffer from index
                // posInShorts; the count returned is sizeInShorts.
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer, posInShorts, sizeInShorts);
                if(debug){
                    Log.d(">>AutoTest", "read: "+file.getFilePointer());
                }
                return sizeInShorts;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        return 0;
    }

    public int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    protected void setState(int newState) {
        synchronized (stateLock) {
            state = newState;
        }
    }

    // release()与read()/seek()等方法竞争fileLock
    @Override
    public void release() {
        synchronized (fileLock) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            file = null;
        }
        setState(0);
    }

    @Override
    public long getPosition() {
        try {
            synchronized (fileLock) {
                return file.getFilePointer();
            }
        } catch (IOException ie) {
            ie.printStackTrace();

        }
        return 0;
    }

    @Override
    public boolean isInReplay() {
        // replayEnd stays 0 until a seek, so a fresh source is never in replay. Example: with the
        // pointer at 100044, a backward seek to 84044 sets replayEnd to 100044, and this returns
        // true until reads bring the pointer back to 100044.
        if (replayEnd > 0) {
            try {
                synchronized (fileLock) {
                    return file.getFilePointer() < replayEnd;
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Only the state changes; the file stays open and readable until release().
     */
    @Override public void stop(){
        setState(1);
    }
}
