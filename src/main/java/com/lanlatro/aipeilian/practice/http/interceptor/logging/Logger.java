/*
 * Callback for emitting log lines, with a DEFAULT instance that passes the message and its
 * priority to Platform.get().log, giving null as the third argument.
 */
package com.lanlatro.aipeilian.practice.http.interceptor.logging;

import okhttp3.internal.platform.Platform;

public interface Logger {
    void log(int type, String tag, String message);

    Logger DEFAULT = new Logger() {
        @Override
        public void log(int priority, String tag, String message) {
            // 交给平台日志输出
            Platform.get().log(message, priority, null);
        }
    };
}
