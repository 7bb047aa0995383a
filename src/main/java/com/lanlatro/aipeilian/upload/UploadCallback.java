/*
 * Receives token, progress, error and completion events; as a LifecycleOwner it also scopes
 * UploadManager's subscription.
 */
package com.lanlatro.aipeilian.upload;

import androidx.lifecycle.LifecycleOwner;

public interface UploadCallback extends   ProgressListener ,LifecycleOwner {

    void onTokenFetched(boolean success);

    void onUploadError(int errorCode, String errorMessage);

    void onUploadComplete( String key,int platForm,String hash);
}
