/*
 * Adapts an OssUploader to UploadManager. It chooses the upload method by the data's runtime type
 * and, as the uploader's progress listener, forwards progress to the callback on the main thread.
 */
package com.lanlatro.aipeilian.upload;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;

import java.io.File;

/**
 * OSS上传
 */
public class OssUploadDelegate implements ProgressListener {

    private final Uploader uploader;
    private final UploadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OssUploadDelegate(String bucket,
                             String accessKeyId,
                             String accessKeySecret,
                             String securityToken,
                             String endpoint,
                             UploadCallback callback) {
        this.callback = callback;
        this.uploader = new OssUploader(bucket, accessKeyId, accessKeySecret, securityToken, endpoint, this);
    }
    /**
     * Called only after onProgress has checked callback for null.
     */
    private void dispatchProgress(String key, double progress) {
        callback.onProgress(key, progress);
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
    public void refreshCredentials()  {

        if (uploader != null) {
            uploader.refreshCredentials();
        }
    }
    /**
     * A byte[] goes to uploadBytes, a File to uploadFile, and a String to uploadPath as a local
     * path. Anything else yields an UploadException -104 instead of throwing. UploadManager passes
     * the same security token that built the uploader.
     */
    public Observable<UploadResult> upload(String securityToken, Object data, String uploadKey) {



        if (data instanceof byte[]) {
            return uploader.uploadBytes((byte[]) data, uploadKey, securityToken);
        }
        if (data instanceof File) {
            return uploader.uploadFile((File) data, uploadKey, securityToken);
        }
        if (data instanceof String) {
            return uploader.uploadPath((String) data, uploadKey, securityToken);
        }
        return Observable.error(new UploadException(-104, "not support this type " + data.getClass().getName()));
    }

    @Override
    public void onProgress(String key, double percent) {
        if (callback != null) {
            runOnMain(() -> dispatchProgress(key, percent));
        }
    }
}
