/*
 * Wraps a single list of parsed music-sheet tick entries under the ground_truth name; the list is
 * null until set and is stored by reference.
 */
package com.lanlatro.x5_webview.bean;

import java.util.List;

public class GroudChordBean {

    List<MusicSheetParsingResultBean> ground_truth;

    public List<MusicSheetParsingResultBean> getGround_truth() {
        return ground_truth;
    }

    public void setGround_truth(List<MusicSheetParsingResultBean> ground_truth) {
        this.ground_truth = ground_truth;
    }
}
