/*
 * Runnable that starts the service described by the captured intent using the captured context;
 * any exception is caught and only its message is logged, so the caller's thread never sees the
 * failure.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

class l1 implements Runnable {
    final Context a;
    final Intent b;

    l1(Context context, Intent intent) {
        this.a = context;
        this.b = intent;
    }

    @Override
    public void run() {
        try {
            this.a.startService(this.b);
        } catch (Exception e) {
            h.n.a.a.a.c.m(e.getMessage());
        }
    }
}
