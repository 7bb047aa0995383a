/*
 * A static helper that takes a progress listener, a key and a progress value.
 */
package com.lanlatro.aipeilian.upload;

public final class ProgressUtils {

    public static void sendProgress(ProgressListener listener, String key, double progress) {
    }
}
