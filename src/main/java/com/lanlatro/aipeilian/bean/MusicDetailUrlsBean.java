/*
 * Maps a JSON object keyed "1" to "4" onto four lists of URL strings through Gson's
 * SerializedName. A key missing from the input leaves its list null, and keys other than these
 * four are not read.
 */
package com.lanlatro.aipeilian.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MusicDetailUrlsBean {
    /**
     * The JSON key must match this literal, so the Java field can be renamed freely, but changing
     * the annotation value stops that list from being filled.
     */
    @SerializedName("1")
    private List<String> partUrls1;
    @SerializedName("2")
    private List<String> partUrls2;
    @SerializedName("3")
    private List<String> partUrls3;
    @SerializedName("4")
    private List<String> partUrls4;

    public List<String> getPartUrls1() {
        return this.partUrls1;
    }

    public List<String> getPartUrls2() {
        return this.partUrls2;
    }

    public List<String> getPartUrls3() {
        return this.partUrls3;
    }

    public List<String> getPartUrls4() {
        return this.partUrls4;
    }

    public void setPartUrls1(List<String> list) {
        this.partUrls1 = list;
    }

    public void setPartUrls2(List<String> list) {
        this.partUrls2 = list;
    }

    public void setPartUrls3(List<String> list) {
        this.partUrls3 = list;
    }

    public void setPartUrls4(List<String> list) {
        this.partUrls4 = list;
    }
}
