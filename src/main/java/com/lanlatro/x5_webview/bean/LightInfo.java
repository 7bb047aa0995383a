/*
 * Pairs a pitch with an led value; the only constructor requires both, so there is no no-argument
 * way to create one, and both stay mutable through setters.
 */
package com.lanlatro.x5_webview.bean;

public class LightInfo {
    public LightInfo(int pitch, int led) {
        this.pitch = pitch;
        this.led = led;
    }

    private int pitch;
    private int led;
    public int getLed() {
        return led;
    }

    public int getPitch() {
        return pitch;
    }

    public void setLed(int led) {
        this.led = led;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }
}
