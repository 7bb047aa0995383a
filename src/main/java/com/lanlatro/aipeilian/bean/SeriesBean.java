/*
 * Describes one series by id, name and cover URL, plus an isShelf flag. The no-argument
 * constructor leaves isShelf false, while the other sets it at creation. The flag is read with
 * isShelf() and written with setShelf.
 */
package com.lanlatro.aipeilian.bean;

import java.io.Serializable;

public class SeriesBean implements Serializable {
    private String coverUrl;
    private long id;
    private String seriesName;
    private boolean isShelf;

    public SeriesBean() {
    }

    public SeriesBean(boolean isShelf) {
        this.isShelf = isShelf;
    }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public long getId() {
        return this.id;
    }

    public String getSeriesName() {
        return this.seriesName;
    }

    public boolean isShelf() {
        return this.isShelf;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public void setShelf(boolean isShelf) {
        this.isShelf = isShelf;
    }
}
