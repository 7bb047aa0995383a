/*
 * Bundles everything one relayed operation may carry: a method name, a message, raw argument text,
 * a MIDI message, parsed call arguments and a ground-truth chord bean. Only the method is set by
 * the constructor, and there is no no-argument constructor. Every other field stays null until its
 * setter runs, so readers must null-check the fields the given method needs.
 */
package com.lanlatro.x5_webview.bean;

import com.lanlatro.aipeilian.midi_support.MidiMessage;

/**
 * 操作中转
 *
 */
public class TmpResultJs {
    /**
     * Fields are package-private, so classes in this package may read or replace them without the
     * accessors.
     */
    MidiMessage midiEventBean;
    String msg;
    String args;
    String method;
    CallJsResultArgs resultArgs;
    GroudChordBean bean;

    public String getArgs() {
        return args;
    }

    public GroudChordBean getBean() {
        return bean;
    }

    public String getMethod() {
        return method;
    }

    public MidiMessage getMidiEventBean() {
        return midiEventBean;
    }

    public String getMsg() {
        return msg;
    }

    public CallJsResultArgs getResultArgs() {
        return resultArgs;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public void setBean(GroudChordBean bean) {
        this.bean = bean;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setMidiEventBean(MidiMessage midiEventBean) {
        this.midiEventBean = midiEventBean;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResultArgs(CallJsResultArgs resultArgs) {
        this.resultArgs = resultArgs;
    }

    public TmpResultJs(String method) {
        this.method = method;
    }
}
