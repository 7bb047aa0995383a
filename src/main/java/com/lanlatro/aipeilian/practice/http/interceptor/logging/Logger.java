/*
 * Callback for emitting log lines, with a DEFAULT instance that passes the message and its
 * priority to h_2.g().l, giving null as the third argument.
 */
package com.lanlatro.aipeilian.practice.http.interceptor.logging;

import l.l0.k.h_2;

public interface Logger {
    void log(int type, String tag, String message);

    Logger DEFAULT = new Logger() {
        @Override
        public void log(int priority, String tag, String message) {
            // 交给平台日志输出
            h_2.g().l(message, priority, null);
        }
    };
}
