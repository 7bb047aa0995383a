/*
 * Receives progress for one upload, identified by its upload key.
 */
package com.lanlatro.aipeilian.upload;

public interface ProgressListener {

    void onProgress(String key,double progress);

}
