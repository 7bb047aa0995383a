/*
 * Adapts a QiniuUploader to UploadManager. It picks the upload method by the data's runtime type,
 * passes the Qiniu token with each call, and forwards progress to the callback on the main thread.
 */
package com.lanlatro.aipeilian.upload;

import android.os.Handler;
import android.os.Looper;

import h.i.a.d.c;

import i.c.h_2;

import java.io.File;

/**
 * 七牛上传
 */
public class QiniuUploadDelegate implements ProgressListener {

    private final Uploader uploader;
    private final UploadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public QiniuUploadDelegate(UploadCallback callback) {
        this(callback, defaultConfiguration());
    }

    public QiniuUploadDelegate(UploadCallback callback, c configuration) {
        this.callback = callback;
        this.uploader = new QiniuUploader(configuration, this);
    }

    /**
     * The configuration for the one-argument constructor, which is the one UploadManager always
     * uses.
     */
    private static c defaultConfiguration() {
        c.b builder = new c.b();
        builder.s(h.i.a.b.c.b);
        return builder.r();
    }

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

    /**
     * Unsupported types yield an UploadException -104 rather than throwing. A String is treated as
     * a local path.
     */
    public h_2<UploadResult> upload(String token, Object data, String key) {
        if (data instanceof byte[]) {
            return uploader.uploadBytes((byte[]) data, key, token);
        }
        if (data instanceof File) {
            return uploader.uploadFile((File) data, key, token);
        }
        if (data instanceof String) {
            return uploader.uploadPath((String) data, key, token);
        }
        return h_2.x(new UploadException(-104, "not support this type " + data.getClass().getName()));
    }

    @Override
    public void onProgress(String key, double percent) {
        if (callback != null) {
            runOnMain(() -> dispatchProgress(key, percent));
        }
    }
}
