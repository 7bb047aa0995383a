/*
 * Public mutable fields for one note event, with no accessors or checks. pitch and velocity are
 * signed bytes, so only values from 0 to 127 stay positive, and a value such as 200 stored by cast
 * reads back as -56. toString prints every field in a fixed order.
 */
package com.lanlatro.aipeilian.bean;

public class SpecXEvent {
    public long duration;
    public long limit;
    public int noteStatus;
    public byte pitch;
    public float prob;
    public int time;
    public long timestamp;
    public byte velocity;

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SpecXEvent{pitch=");
        sb.append(this.pitch);
        sb.append(", velocity=");
        sb.append(this.velocity);
        sb.append(", noteStatus=");
        sb.append(this.noteStatus);
        sb.append(", time=");
        sb.append(this.time);
        sb.append(", prob=");
        sb.append(this.prob);
        sb.append(", timestamp=");
        sb.append(this.timestamp);
        sb.append(", duration=");
        sb.append(this.duration);
        sb.append(", limit=");
        sb.append(this.limit);
        sb.append("}");
        return sb.toString();
    }
}
