/*
 * Pairs a tick with a pitch; both fields are package-private ints that default to 0, so classes in
 * this package can also set them directly without the setters.
 */
package com.lanlatro.x5_webview.bean;

public  class TickBean {
    int tick;
    int pitch;
    public int getPitch() {
        return pitch;
    }

    public int getTick() {
        return tick;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public void setTick(int tick) {
        this.tick = tick;
    }
}
