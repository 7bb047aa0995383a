/*
 * Pairs an int mode with a bluetooth string. The only constructor takes both, so every instance
 * starts with them set, and either can be changed later through its setter.
 */
package com.lanlatro.aipeilian.bean;

import java.io.Serializable;

public class ReceiveModeBean implements Serializable {
    private String bluetooth;
    private int mode;

    public ReceiveModeBean(int mode, String bluetooth) {
        this.mode = mode;
        this.bluetooth = bluetooth;
    }

    public String getBluetooth() {
        return this.bluetooth;
    }

    public int getMode() {
        return this.mode;
    }

    public void setBluetooth(String bluetooth) {
        this.bluetooth = bluetooth;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
