/*
 * Uploads to Qiniu through one SDK UploadManager instance built from a configuration. Each upload
 * method returns an Observable whose task passes the data, key and token to it. A QiniuCallback
 * comes with each call, along with fresh options that route progress to the listener and consult
 * the cancelled flag.
 */
package com.lanlatro.aipeilian.upload;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import app.common.AppLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;

import org.json.JSONObject;

public class QiniuUploader implements Uploader {

    private final UploadManager uploadManager;
    private final ProgressListener listener;
    /**
     * Read by the cancel check in every upload's options; it starts false.
     */
    private volatile boolean cancelled = false;

    public QiniuUploader(Configuration configuration, ProgressListener listener) {
        this.uploadManager = new UploadManager(configuration);
        this.listener = listener;
    }

    /**
     * Builds new options for each upload, wiring progress to notifyProgress and cancellation to
     * isCancelled.
     */
    private UploadOptions buildUploadOptions(ObservableEmitter<UploadResult> emitter) {
        return new UploadOptions(null, null, false,
                (key, percent) -> notifyProgress(key, percent),
                this::isCancelled);
    }

    private void notifyProgress(String key, double percent) {
        if (listener != null) {
            listener.onProgress(key, percent);
        }
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs only when the lambda given to Observable.create is invoked, not inside uploadBytes itself; the file
     * and path tasks work the same way.
     */
    private void uploadBytesTask(byte[] data, String key, String token,
                                 ObservableEmitter<UploadResult> emitter) throws Exception {
        uploadManager.put(data, key, token, new QiniuCallback(emitter), buildUploadOptions(emitter));
    }

    private void uploadFileTask(File file, String key, String token,
                                ObservableEmitter<UploadResult> emitter) throws Exception {
        uploadManager.put(file, key, token, new QiniuCallback(emitter), buildUploadOptions(emitter));
    }

    private void uploadPathTask(String path, String key, String token,
                                ObservableEmitter<UploadResult> emitter) throws Exception {
        uploadManager.put(path, key, token, new QiniuCallback(emitter), buildUploadOptions(emitter));
    }

    @Override
    public void refreshCredentials() {
        // Qiniu uploads take their token with each request
    }

    @Override
    public Observable<UploadResult> uploadFile(File file, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("QiNiu 正在上传...");
        return Observable.create(emitter -> uploadFileTask(file, key, token, emitter));
    }

    @Override
    public Observable<UploadResult> uploadPath(String path, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("QiNiu 正在上传...");
        return Observable.create(emitter -> uploadPathTask(path, key, token, emitter));
    }

    @Override
    public Observable<UploadResult> uploadBytes(byte[] bytes, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("QiNiu 正在上传...");
        return Observable.create(emitter -> uploadBytesTask(bytes, key, token, emitter));
    }

    /**
     * Every completion, successful or not, becomes a QiniuUploadResult. Success is judged later
     * from the response info, so failures reach UploadManager as results it can retry on.
     */
    private static class QiniuCallback implements UpCompletionHandler {
        private final ObservableEmitter<UploadResult> emitter;
        public QiniuCallback(ObservableEmitter<UploadResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            if (emitter != null) {
                AppLogger.DebugLogger.getInstance().d("QiNiu 上传完成" + info.isOK());
                emitter.onNext(new QiniuUploadResult(key, info, response));
            }
        }
    }
}
