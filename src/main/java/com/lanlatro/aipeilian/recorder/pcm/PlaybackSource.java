/*
 * Contract for a pull-based PCM source: start before reading, read 16-bit samples, move a byte
 * read pointer, and report whether playback is still catching up after a seek.
 */
package com.lanlatro.aipeilian.recorder.pcm;

public interface PlaybackSource {
    void start();   // 准备好数据源并进入可读状态
    void stop();    // 标记为停止状态
    void release(); // 释放资源

    //读取的单位是short 不是byte 1个short 是2 byte
    int read(short[] buffer, int offsetInShorts, int sizeInShorts);

    void setDebug(boolean isDebug);

    /** 当前读指针（字节） */
    long getPosition();

    /**
     * 相对当前读指针移动，返回实际跳转后的位置，失败返回-1
     */
    long seek(long offsetMillis);
    //绝对位移，seekTo单位等价于读指针的绝对位移
    long seekTo(long absoluteOffsetBytes);

    /** 是否仍处于“回放追赶”状态 */
    boolean isInReplay();
}
