/*
 * Uploads to OSS with STS credentials. The constructor builds one client. Each upload method
 * stores a PutObjectRequest in a field and returns an Observable whose task starts the
 * asynchronous put and binds progress. OssCallback then hands the outcome to the emitter as an OssUploadResult. The
 * uploader signs with the constructor's credentials, so uploads never read the token argument.
 */
package com.lanlatro.aipeilian.upload;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import app.common.AppContext;
import app.common.AppLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;

public class OssUploader implements Uploader {

    private OSS client;
    private String bucket;
    private final ProgressListener listener;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
        /**
         * Request for the pending upload. Each upload method overwrites it, and the task reads it
         * later, so an instance handles one upload at a time; UploadManager creates a new instance
         * for each upload.
         */
        private PutObjectRequest request;

    public OssUploader(String bucket,
                       String accessKeyId,
                       String accessKeySecret,
                       String securityToken,
                       String endpoint,
                       ProgressListener listener) {

        this.bucket = bucket;
        this.listener = listener;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15_000);     // 连接超时 15s
        conf.setSocketTimeout(15_000);         // 读写超时 15s
        conf.setMaxConcurrentRequest(5);       // 并行 5
        conf.setMaxErrorRetry(2);              // 重试 2

        OSSLog.enableLog();

        OSSStsTokenCredentialProvider stsProvider =
                new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

        // The credentials live in the provider handed to the client, not in each request.
        client = new OSSClient(AppContext.getContext(), endpoint, stsProvider, conf);
    }

    /**
     * Callers pass the upload key as filename, so progress is reported per key.
     */
    private void bindProgress(String filename){
        // 上传进度
        request.setProgressCallback((putRequest, currentSize, totalSize) ->
                notifyProgress(filename, putRequest, currentSize, totalSize));
    }

    /**
     * Progress is a fraction, not a percent: 512 of 2048 bytes gives 0.25.
     */
    private void notifyProgress(String filename, PutObjectRequest request, long currentSize, long totalSize) {
        if (listener != null) {
            listener.onProgress(filename, (double) currentSize / totalSize);
        }
    }

    /**
     * The byte, file and path tasks differ only in how the request was built beforehand; the put
     * is the same.
     */
    private void uploadBytesTask(String filename, ObservableEmitter<UploadResult> emitter) throws Exception {
        bindProgress(filename);
        client.asyncPutObject(request,new OssCallback(emitter));

    }

    private void uploadFileTask(String filename, ObservableEmitter<UploadResult> emitter) throws Exception {
        bindProgress(filename);
        client.asyncPutObject(request,new OssCallback(emitter));
    }

    private void uploadPathTask(String filename, ObservableEmitter<UploadResult> emitter) throws Exception {
        bindProgress(filename);
        client.asyncPutObject(request,new OssCallback(emitter));
    }

    @Override
    public void refreshCredentials() {
        // Rebuilds the provider from the constructor's values, so new credentials need a new
        // OssUploader.
        client.updateCredentialProvider(new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken));
    }

    @Override
    public Observable<UploadResult> uploadFile(File file, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("OSS 正在上传...");
         request = new PutObjectRequest(bucket, key, file.getAbsolutePath());

        return Observable.create(emitter -> uploadFileTask(key, emitter));
    }

    @Override
    public Observable<UploadResult> uploadPath(String path, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("OSS 正在上传...");
        request = new PutObjectRequest(bucket, key, path);
        return Observable.create(emitter -> uploadPathTask(key, emitter));
    }

    @Override
    public Observable<UploadResult> uploadBytes(byte[] bys, String key, String token) {
        AppLogger.DebugLogger.getInstance().d("OSS 正在上传...");
        request = new PutObjectRequest(bucket, key, bys);
        return Observable.create(emitter -> uploadBytesTask(key, emitter));
    }

    /**
     * Turns the SDK completion into one OssUploadResult for the emitter. A failure is sent as an
     * unsuccessful result, not as an error, so UploadManager can retry on the other service.
     */
    private static class OssCallback implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        private final ObservableEmitter<UploadResult> emitter;

        public OssCallback(ObservableEmitter<UploadResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
            AppLogger.DebugLogger.getInstance().d("OSS 上传失败");
            // The diagnostic text comes from whichever exception is present; server details take
            // precedence over the client message.
            String log = clientException != null ? clientException.getMessage() : "";
            if (serviceException != null) {
                // 服务异常
                log = "ErrorCode:" + serviceException.getErrorCode()
                        + "RequestId:" + serviceException.getRequestId()
                        + "HostId:" + serviceException.getHostId()
                        + "RawMessage:" + serviceException.getRawMessage();

            }
            if (emitter != null) {
                emitter.onNext(new OssUploadResult(false, log, request, null));
            }
        }

        @Override
        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            if (emitter != null) {
                AppLogger.DebugLogger.getInstance().d("OSS 上传成功");
                emitter.onNext(new OssUploadResult(true, "UploadSuccess",request,result));
            }
        }
    }
}
