/*
 * XMPushService task, labelled "send mi push message", that passes the service, a string and a
 * byte payload to h_2.l; an r5 failure is logged and reported back through the service's r(10, e).
 */
package com.xiaomi.push.service;

import app.model.r5;

class l1 extends XMPushService.j_2 {
    final XMPushService d;
    final String b;
    final byte[] c_3;

    l1(XMPushService xMPushService, int i, String str, byte[] bArr) {
        super(i);
        this.d = xMPushService;
        this.b = str;
        this.c_3 = bArr;
    }

    @Override
    public String a() {
        return "send mi push message";
    }

    @Override
    public void b() {
        try {
            h_2.l(this.d, this.b, this.c_3);
        } catch (r5 e) {
            h.n.a.a.a.c.p(e);
            this.d.r(10, e);
        }
    }
}
