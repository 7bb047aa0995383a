/*
 * Describes one piece of music in a listing: names and description, several int flags, and the
 * URLs for MIDI, music XML and video, plus a boolean autoTest. The flags are ints with no range
 * fixed here, so the code that reads them decides what each value means. Being Serializable, a
 * whole instance can be written and read back with standard Java serialization.
 */
package com.lanlatro.aipeilian.bean;

import java.io.Serializable;

public class MusicBean implements Serializable {
    /**
     * A boolean read through isAutoTest(), unlike the int flags beside it.
     */
    private boolean autoTest;
    private String bookName;
    private int hasVideo;
    /**
     * id and musicId are separate longs with no rule linking them, so code that looks up a piece
     * must use whichever one its source filled.
     */
    private long id;
    private int isFavorite;
    private int isFree;
    private String midiUrl;
    private String musicDesc;
    private long musicId;
    private String musicName;
    private String musicXmlUrl;
    private String videoUrl;

    public String getBookName() {
        return this.bookName;
    }

    public int getHasVideo() {
        return this.hasVideo;
    }

    public long getId() {
        return this.id;
    }

    public int getIsFavorite() {
        return this.isFavorite;
    }

    public int getIsFree() {
        return this.isFree;
    }

    public String getMidiUrl() {
        return this.midiUrl;
    }

    public String getMusicDesc() {
        return this.musicDesc;
    }

    public long getMusicId() {
        return this.musicId;
    }

    public String getMusicName() {
        return this.musicName;
    }

    public String getMusicXmlUrl() {
        return this.musicXmlUrl;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public boolean isAutoTest() {
        return this.autoTest;
    }

    public void setAutoTest(boolean autoTest) {
        this.autoTest = autoTest;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setHasVideo(int hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setIsFree(int isFree) {
        this.isFree = isFree;
    }

    public void setMidiUrl(String midiUrl) {
        this.midiUrl = midiUrl;
    }

    public void setMusicDesc(String musicDesc) {
        this.musicDesc = musicDesc;
    }

    public void setMusicId(long musicId) {
        this.musicId = musicId;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public void setMusicXmlUrl(String musicXmlUrl) {
        this.musicXmlUrl = musicXmlUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
