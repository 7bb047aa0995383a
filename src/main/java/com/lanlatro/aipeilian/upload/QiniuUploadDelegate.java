/*
 * Adapts a QiniuUploader to UploadManager. It picks the upload method by the data's runtime type,
 * passes the Qiniu token with each call, and forwards progress to the callback on the main thread.
 */
package com.lanlatro.aipeilian.upload;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;

import io.reactivex.Observable;

import java.io.File;
import java.net.URI;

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

    public QiniuUploadDelegate(UploadCallback callback, Configuration configuration) {
        this.callback = callback;
        this.uploader = new QiniuUploader(configuration, this);
    }

    /**
     * Upload server of the default configuration as "http://host:port", set like EnvConfig.baseUrl;
     * null keeps the SDK's public zone. A run sets it to point Qiniu uploads at a local server.
     */
    public static String upHost;

    /**
     * The configuration for the one-argument constructor, which is the one UploadManager always
     * uses.
     */
    private static Configuration defaultConfiguration() {
        Configuration.Builder builder = new Configuration.Builder();
        if (upHost == null) {
            builder.zone(FixedZone.zone0);
        } else {
            URI uri = URI.create(upHost);
            builder.zone(new FixedZone(new String[]{uri.getRawAuthority()}));
            builder.useHttps("https".equals(uri.getScheme()));
        }
        return builder.build();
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
    public Observable<UploadResult> upload(String token, Object data, String key) {
        if (data instanceof byte[]) {
            return uploader.uploadBytes((byte[]) data, key, token);
        }
        if (data instanceof File) {
            return uploader.uploadFile((File) data, key, token);
        }
        if (data instanceof String) {
            return uploader.uploadPath((String) data, key, token);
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
