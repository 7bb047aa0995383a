/*
 * An unchecked upload error that UploadManager forwards to its callback, even on first attempts.
 */
package com.lanlatro.aipeilian.upload;

class UploadException extends RuntimeException {
    public UploadException(int code, String message) {
        super(message);
    }

}
