/*
 * Pairs an array of pitches with an array of indices. The constructor and setters keep the given
 * arrays without copying, so later changes made by the caller show through. Nothing here checks
 * that the two lengths match.
 */
package com.lanlatro.aipeilian.bean;

public class TrackResultBean{
    int[] pitchs;
    int[] indices;

    /**
     * @param pitchs   音高
     */
    public TrackResultBean(int[] pitchs, int[] indices) {
        this.pitchs = pitchs;
        this.indices = indices;
    }

    public int[] getIndices() {
        return indices;
    }

    public int[] getPitchs() {
        return pitchs;
    }

    public void setIndices(int[] indices) {
        this.indices = indices;
    }

    public void setPitchs(int[] pitchs) {
        this.pitchs = pitchs;
    }
}
