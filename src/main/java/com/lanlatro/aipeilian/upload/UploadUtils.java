/*
 * A static helper that takes an upload callback and a success flag.
 */
package com.lanlatro.aipeilian.upload;

public final class UploadUtils {

    public static  void notifyUploadState( UploadCallback callback, boolean uploadSuccess) {
    }
}
