/*
 * Public fields for one note in a track (start time, pitch, index and duration), with no accessors
 * or checks; toString lists them in that order.
 */
package com.lanlatro.aipeilian.bean;

public class TrackBean {
    public long duration;
    public int indice;
    public int pitch;
    public long startTime;

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TrackBean{startTime=");
        sb.append(this.startTime);
        sb.append(", pitch=");
        sb.append(this.pitch);
        sb.append(", indice=");
        sb.append(this.indice);
        sb.append(", duration=");
        sb.append(this.duration);
        sb.append("}");
        return sb.toString();
    }
}
