/*
 * Static-only helper that sends a message to the java.util.logging logger named by the tag,
 * picking the level from the type code. The constructor throws, so no instance can be made.
 */
package com.lanlatro.aipeilian.practice.http.interceptor.logging;

class JulLogHelper {
    protected JulLogHelper() {
        throw new UnsupportedOperationException();
    }

    // type 4 记为 INFO，其余记为 WARNING
    static void log(int type, String tag, String msg) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(tag);
        java.util.logging.Level target = (4 == type) ? java.util.logging.Level.INFO : java.util.logging.Level.WARNING;
        logger.log(target, msg);
    }
}
