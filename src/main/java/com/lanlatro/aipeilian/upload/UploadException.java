/*
 * An unchecked upload error with its code, which UploadManager forwards to its callback, even on
 * first attempts.
 */
package com.lanlatro.aipeilian.upload;

class UploadException extends RuntimeException {
    private final int code;

    public UploadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
