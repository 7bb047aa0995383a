/*
 * Carries the class id the page sends with h5ToNativeClassId; Gson fills it, and it stays null
 * when the args have no classId.
 */
package com.lanlatro.x5_webview.bean;

public class ClassIdResultArgs {
    private String classId;

    public String getClassId() {
        return classId;
    }
}
