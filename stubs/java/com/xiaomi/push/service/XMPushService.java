/*
 * Stand-in for the Xiaomi push SDK's XMPushService (not served): a Service with the job type its
 * tasks extend (j_2: a job id, a description a() and the work b()) and r, which logs a failure
 * with its reason code through the SDK log.
 */
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XMPushService extends Service {

    public abstract static class j_2 {
        protected final int type;

        protected j_2(int type) {
            this.type = type;
        }

        public abstract String a();

        public abstract void b();
    }

    public void r(int reason, Exception e) {
        h.n.a.a.a.c.m("disconnect " + hashCode() + ", reason " + reason + ", " + e);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
