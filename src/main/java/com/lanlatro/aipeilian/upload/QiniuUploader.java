/*
 * Uploads to Qiniu through one y instance built from a configuration. Each upload method returns
 * an h_2 whose task passes the data, key and token to y. A QiniuCallback comes with each call,
 * along with fresh options that route progress to the listener and consult the cancelled flag.
 */
package com.lanlatro.aipeilian.upload;

import h.i.a.c.d_2;
import h.i.a.d.c;
import h.i.a.d.o_2;
import h.i.a.d.y;
import h.i.a.d.z;

import app.common.AppLogger;

import i.c.h_2;
import i.c.j_2;

import java.io.File;

import org.json.JSONObject;

public class QiniuUploader implements Uploader {

    private final y uploadManager;
    private final ProgressListener listener;
    /**
     * Read by the cancel check in every upload's options; it starts false.
     */
    private volatile boolean cancelled = false;

    public QiniuUploader(c configuration, ProgressListener listener) {
        this.uploadManager = new y(configuration);
        this.listener = listener;
    }

    /**
     * Builds new options for each upload, wiring progress to notifyProgress and cancellation to
     * isCancelled.
     */
    private z buildUploadOptions(j_2<UploadResult> emitter) {
        return new z(null, null, false,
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
     * Runs only when the lambda given to h_2.r is invoked, not inside uploadBytes itself; the file
     * and path tasks work the same way.
     */
    private void uploadBytesTask(byte[] data, String key, String token,
                                 j_2<UploadResult> emitter) throws Exception {
        uploadManager.f(data, key, token, new QiniuCallback(emitter), buildUploadOptions(emitter));
    }

    private void uploadFileTask(File file, String key, String token,
                                j_2<UploadResult> emitter) throws Exception {
        uploadManager.d(file, key, token, new QiniuCallback(emitter), buildUploadOptions(emitter));
    }

    private void uploadPathTask(String path, String key, String token,
                                j_2<UploadResult> emitter) throws Exception {
        uploadManager.e(path, key, token, new QiniuCallback(emitter), buildUploadOptions(emitter));
    }

    @Override
    public void refreshCredentials() {
        // Qiniu uploads take their token with each request
    }

    @Override
    public h_2<UploadResult> uploadFile(File file, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("QiNiu 正在上传...");
        return h_2.r(emitter -> uploadFileTask(file, key, token, emitter));
    }

    @Override
    public h_2<UploadResult> uploadPath(String path, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("QiNiu 正在上传...");
        return h_2.r(emitter -> uploadPathTask(path, key, token, emitter));
    }

    @Override
    public h_2<UploadResult> uploadBytes(byte[] bytes, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("QiNiu 正在上传...");
        return h_2.r(emitter -> uploadBytesTask(bytes, key, token, emitter));
    }

    /**
     * Every completion, successful or not, becomes a QiniuUploadResult. Success is judged later
     * from the response info, so failures reach UploadManager as results it can retry on.
     */
    private static class QiniuCallback implements o_2 {
        private final j_2<UploadResult> emitter;
        public QiniuCallback(j_2<UploadResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void a(String key, d_2 info, JSONObject response) {
            if (emitter != null) {
                AppLogger.DebugLogger.getInstance().d("QiNiu 上传完成" + info.p());
                emitter.onNext(new QiniuUploadResult(key, info, response));
            }
        }
    }
}
