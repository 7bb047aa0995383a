/*
 * Stand-in for the Xiaomi push SDK's message sender (an obfuscated class of the SDK, not served):
 * l sends a payload for a package through the service. Without a push server here it checks its
 * inputs, throws r5 for a missing service, package or payload, and logs what it sends.
 */
package com.xiaomi.push.service;

import android.text.TextUtils;

import app.model.r5;

public class h_2 {

    public static void l(XMPushService service, String packageName, byte[] payload) throws r5 {
        if (service == null) {
            throw new r5("push service is null");
        }
        if (TextUtils.isEmpty(packageName)) {
            throw new r5("package name is empty");
        }
        if (payload == null || payload.length == 0) {
            throw new r5("payload of " + packageName + " is empty");
        }
        h.n.a.a.a.c.m("send mi push message of " + payload.length + " bytes for " + packageName);
    }
}
