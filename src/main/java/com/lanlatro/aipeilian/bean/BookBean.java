/*
 * Carries one book entry: its name, cover URL, id, two int flags and an isShelf marker. The only
 * constructor takes isShelf, so every instance has that flag chosen at creation, while the other
 * fields stay null or 0 until set.
 */
package com.lanlatro.aipeilian.bean;

import java.io.Serializable;

public class BookBean implements Serializable {
    private String bookName;
    private String coverUrl;
    private int hasFree;
    private long id;
    private int isFavorite;
    /**
     * Read through isShelf() and written through setShelf, not the get/set names used for the
     * other fields.
     */
    private boolean isShelf;

    public BookBean(boolean isShelf) {
        this.isShelf = isShelf;
    }

    public String getBookName() {
        return this.bookName;
    }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public int getHasFree() {
        return this.hasFree;
    }

    public long getId() {
        return this.id;
    }

    public int getIsFavorite() {
        return this.isFavorite;
    }

    public boolean isShelf() {
        return this.isShelf;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setHasFree(int hasFree) {
        this.hasFree = hasFree;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setShelf(boolean isShelf) {
        this.isShelf = isShelf;
    }
}
