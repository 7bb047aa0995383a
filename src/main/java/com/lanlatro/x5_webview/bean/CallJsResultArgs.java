/*
 * Carries the arguments handed back to a script call: light mappings, timing values, string keys,
 * a target URL and a list of tick-indexed tasks. All fields are plain storage with no logic.
 * Object fields stay null and ints stay 0 until set, and list setters keep the caller's reference
 * rather than copying it.
 */
package com.lanlatro.x5_webview.bean;

import java.util.ArrayList;
import java.util.List;

public class CallJsResultArgs {

    /**
     * Typed as ArrayList while task is typed as List, so setData accepts only an ArrayList but
     * setTask accepts any List.
     */
    private ArrayList<LightInfo> data;
    private int frameTime;
    private int mode;
    private String localKey;
    private String bluetooth;
    private List<TaskBean> task;
    private String callJs;
    private String url;

    public String getBluetooth() {
        return bluetooth;
    }

    public String getCallJs() {
        return callJs;
    }

    public ArrayList<LightInfo> getData() {
        return data;
    }

    public int getFrameTime() {
        return frameTime;
    }

    public String getLocalKey() {
        return localKey;
    }

    public int getMode() {
        return mode;
    }

    public List<TaskBean> getTask() {
        return task;
    }

    public String getUrl() {
        return url;
    }

    public void setBluetooth(String bluetooth) {
        this.bluetooth = bluetooth;
    }

    public void setCallJs(String callJs) {
        this.callJs = callJs;
    }

    public void setData(ArrayList<LightInfo> data) {
        this.data = data;
    }

    public void setFrameTime(int frameTime) {
        this.frameTime = frameTime;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTask(List<TaskBean> task) {
        this.task = task;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Pairs an index with a tick; neither value is range-checked, and both default to 0 when
     * unset.
     */
    public static class TaskBean {

        private int index;
        private int tick;

        public int getIndex() {
            return index;
        }

        public int getTick() {
            return tick;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setTick(int tick) {
            this.tick = tick;
        }
    }




}
