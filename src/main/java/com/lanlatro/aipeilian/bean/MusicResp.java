/*
 * Holds one book with its music: book name, two cover URLs (coverUrl and musicCoverUrl), id,
 * favorite flag, a musicCount and the list of MusicBean entries. musicCount is stored apart from
 * musicList and nothing here keeps the two equal, so a count of 20 can sit beside a list of 10.
 * Code that needs the number of entries actually held should use the list size, after checking the
 * list is not null.
 */
package com.lanlatro.aipeilian.bean;

import java.util.List;

public class MusicResp {
    private String bookName;
    private String coverUrl;
    private long id;
    private int isFavorite;
    private int musicCount;
    private String musicCoverUrl;
    private List<MusicBean> musicList;

    public String getBookName() {
        return this.bookName;
    }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public long getId() {
        return this.id;
    }

    public int getIsFavorite() {
        return this.isFavorite;
    }

    public int getMusicCount() {
        return this.musicCount;
    }

    public String getMusicCoverUrl() {
        return musicCoverUrl;
    }

    public List<MusicBean> getMusicList() {
        return this.musicList;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setMusicCount(int musicCount) {
        this.musicCount = musicCount;
    }

    public void setMusicCoverUrl(String musicCoverUrl) {
        this.musicCoverUrl = musicCoverUrl;
    }

    public void setMusicList(List<MusicBean> list) {
        this.musicList = list;
    }
}
