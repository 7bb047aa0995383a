/*
 * Holds the details for one piece of music: its id, book and music names, and two token strings,
 * token and backupToken. Both tokens are kept as raw text, and nothing here parses or checks them.
 */
package com.lanlatro.aipeilian.bean;

public class MusicDetailBean {
    private String backupToken;
    private String bookName;
    private long musicId;
    private String musicName;
    private String token;

    public String getBackupToken() {
        return this.backupToken;
    }

    public String getBookName() {
        return this.bookName;
    }

    public long getMusicId() {
        return this.musicId;
    }

    public String getMusicName() {
        return this.musicName;
    }

    public String getToken() {
        return this.token;
    }

    public void setBackupToken(String backupToken) {
        this.backupToken = backupToken;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setMusicId(long musicId) {
        this.musicId = musicId;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
