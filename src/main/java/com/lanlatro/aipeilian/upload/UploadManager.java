/*
 * Uploads a file, path or byte array to one of two storage services, falls back to the other on
 * failure, then tells the backend where the file was saved. doUpload reuses a cached token while
 * it is fresh or fetches one, picks the platform from it, and chains the upload through
 * onFirstUploadResult and handleUploadResult. A failed first attempt starts a second doUpload on
 * the other platform. The singleton shares one callback, subscription and dispatch flag across all
 * callers, so attachCallback must come before each upload; detachCallback clears the callback when
 * a chain completes.
 */
package com.lanlatro.aipeilian.upload;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import com.lanlatro.aipeilian.bean.BackupTokenBean;
import com.lanlatro.aipeilian.practice.http.BaseResponse;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import app.common.AppLogger;
import app.common.AppPrefs;
import app.common.ThrowableUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UploadManager {

    /**
     * The single callback for every stage. A later attachCallback replaces it, and completion sets
     * it to null.
     */
    private UploadCallback callback;
    /**
     * Subscription of the latest chain. A retry replaces it, and detachCallback disposes whatever
     * it holds.
     */
    private Disposable disposable;
    /**
     * When true, subscribeUpload runs on the main thread, bound to the callback's lifecycle.
     * disableDispatchOnMain clears it, and nothing here sets it back.
     */
    private boolean dispatchOnMain = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * volatile, so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile UploadManager instance;

    private UploadManager() {
    }

    public static UploadManager getInstance() {
        if (instance == null) {
            synchronized (UploadManager.class) {
                if (instance == null) {
                    instance = new UploadManager();
                }
            }
        }
        return instance;
    }

    public void attachCallback(UploadCallback callback) {
        this.callback = callback;
    }

    /**
     * Uses a 60-minute token window, classId -1, not class audio.
     */
    public void upload(File file, String key, int type) {
        uploadFileAsync(file, key, type, -1, false);
    }

    /**
     * minutes sets the token freshness margin (see isTokenValid). A non-null file that does not
     * exist is reported with -101, and nothing is uploaded.
     */
    public void uploadFileWithOptions(File file, String key, int type, int minutes, long classId, boolean isClassAudio) {
        if (file != null && !file.exists()) {
            AppLogger.DebugLogger.getInstance().d("==upload:" + callback);
            if (callback != null) {
                callback.onUploadError(-101, "file " + file.getAbsolutePath() + " is not exists");
            }
            return;
        }
        doUpload(file, key, type, minutes, classId, isClassAudio, true);
    }

    public void uploadFileAsync(File file, String key, int type, long classId, boolean isClassAudio) {
        uploadFileWithOptions(file, key, type, 60, classId, isClassAudio);
    }

    /**
     * data must be a byte[], File or String path. isFirstUpload true means the token's preferred
     * platform; false means the other one. With a cached token, startUpload and its checks run
     * synchronously inside this call. With a fetched token, they run from onTokenReady.
     */
    public void doUpload(Object data, String key, int type, int minutes, long classId, boolean isClassAudio, boolean isFirstUpload) {
        BackupTokenBean backupTokenBean = (BackupTokenBean) AppPrefs.getInstance().getObject("upload_token");
        AppLogger.DebugLogger.getInstance().d("==data:" + data + "/key:" + key);
        Observable tokenFetchObservable;

        if (backupTokenBean != null && isTokenValid(backupTokenBean.getExpiration(), minutes)) {
            tokenFetchObservable = startUpload(backupTokenBean, data, key, isFirstUpload, false);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("minutes", minutes);
            // When a token is fetched, onTokenError turns a failed request into a -103 response,
            // onTokenResponse tells the callback whether a usable token came, and onTokenReady
            // caches it and uploads, or yields an UploadException.
            tokenFetchObservable = RetrofitClient.getApiService().getBackupToken()
                    .onErrorReturn(error -> onTokenError(error))
                    .doOnNext(response -> onTokenResponse((BaseResponse) response))
                    .flatMap(response -> onTokenReady(data, key, isFirstUpload, (BaseResponse) response));
        }

        // Both branches meet here. onFirstUploadResult reports success or starts the retry, and
        // handleUploadResult saves the stored key with the backend or turns a failed result into
        // an error.
        Observable uploadObservable = tokenFetchObservable
                .doOnNext(result -> onFirstUploadResult(isFirstUpload, data, key, type, minutes, classId, isClassAudio, (UploadResult) result))
                .flatMap(result -> handleUploadResult(isFirstUpload, type, key, classId, isClassAudio, (UploadResult) result))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        // This only logs; the callback already learned of success through onUploadComplete.
        Consumer<? super BaseResponse> onSuccess = response -> AppLogger.DebugLogger.getInstance().e(isClassAudio ? "==saveClassAudio success" : "==uploadSuccessNotify success");
        Consumer<? super Throwable> onError = error -> onUploadFailure(isClassAudio, isFirstUpload, error);
        // Only completion detaches the callback. After an error it stays attached.
        Action onComplete = () -> detachCallback();

        // Without main dispatch, the subscription starts on the calling thread and has no
        // lifecycle binding.
        if (dispatchOnMain) {
            runOnMain(() -> subscribeUpload(uploadObservable, onSuccess, onError, onComplete));
        } else {
            disposable = uploadObservable.subscribe(onSuccess, onError, onComplete);
        }
    }

    public void disableDispatchOnMain() {
        this.dispatchOnMain = false;
    }

    /**
     * attachCallback must have been called first, because both delegates send progress to callback.
     * Any other data type throws IllegalArgumentException.
     */
    private Observable<UploadResult> startUpload(BackupTokenBean bean, Object data, String key, boolean isFirstUpload, boolean refreshCredentials) {
        if (data instanceof byte[] || data instanceof File || data instanceof String) {
            if (callback == null) {
                throw new IllegalArgumentException("please set upload callback view of UploadContract.View");
            }
            AppLogger.DebugLogger.getInstance().d("==data:" + data + "/key:" + key);
            return dispatchUpload(bean, data, key, isFirstUpload, refreshCredentials);
        }
        throw new IllegalArgumentException("only support type is byte[], File, String not support this type " + data.getClass().getName());
    }

    /**
     * platForm 1 means Qiniu first with OSS as fallback; any other value means OSS first. For
     * example, with platForm 2 the first attempt goes to OSS and the retry to Qiniu.
     */
    private Observable<UploadResult> dispatchUpload(BackupTokenBean bean, Object data, String key, boolean isFirstUpload, boolean refreshCredentials) {
        if (isFirstUpload) {
            if (bean.getPlatForm() == 1) {
                return uploadWithQiniu(bean, data, key);
            }
            return uploadWithOss(bean, data, key, refreshCredentials);
        }
        if (bean.getPlatForm() == 1) {
            return uploadWithOss(bean, data, key, refreshCredentials);
        }
        return uploadWithQiniu(bean, data, key);
    }

    /**
     * Mirrors dispatchUpload, so the bucket sent to the backend belongs to the service that stored
     * the file.
     */
    private String chooseBucket(BackupTokenBean bean, boolean isFirstUpload) {
        if (isFirstUpload) {
            return bean.getPlatForm() == 1 ? bean.getQiniuBucket() : bean.getOssBucket();
        }
        return bean.getPlatForm() == 1 ? bean.getOssBucket() : bean.getQiniuBucket();
    }

    /**
     * The margin is a tenth of minutes, in seconds. Minutes 60 gives (long)(60*0.1f*60) = 360, so
     * a token expiring at T (epoch seconds) counts as valid only before T - 360. Minutes 0 leaves
     * no margin.
     */
    private boolean isTokenValid(long expiration, int minutes) {
        long timeBefore = (long) (minutes * 0.1f * 60);
        boolean result = System.currentTimeMillis() / 1000 < expiration - timeBefore;
        AppLogger.DebugLogger.getInstance().d("==expiration:" + expiration + "minutes:" + minutes + "timeBefore" + timeBefore + "result:" + result);
        return result;
    }

    /**
     * Tells the callback onTokenFetched(false), then returns a substitute response with code -103
     * and the root-cause message. onTokenReady turns that into an UploadException.
     */
    private BaseResponse onTokenError(Throwable error) throws Exception {
        AppLogger.DebugLogger.getInstance().d("==getBackupToken error" + ThrowableUtils.getRootCauseMessage(error));
        if (callback != null) {
            callback.onTokenFetched(false);
        }
        BaseResponse errorResponse = new BaseResponse<>();
        errorResponse.setCode(-103);
        errorResponse.setMessage(ThrowableUtils.getRootCauseMessage(error));
        return errorResponse;
    }

    private void onTokenResponse(BaseResponse response) throws Exception {
        if (response != null && response.getResult() != null) {
            AppLogger.DebugLogger.getInstance().d("==getBackupToken success" + "code = " + response.getCode() + "data = " + ((BackupTokenBean) response.getResult()).toString());
        }
        if (callback != null) {
            callback.onTokenFetched(response != null && response.isSuccess() && response.getResult() != null);
        }
    }

    private ObservableSource onTokenReady(Object data, String key, boolean isFirstUpload, BaseResponse response) throws Exception {
        // Only code 0 with a result is usable; the result is stored under upload_token and
        // uploaded with refreshCredentials true. Otherwise the response's code and message, or -103 and a
        // default text when the response is null, become an UploadException.
        if (response != null && response.getCode() == 0 && response.getResult() != null) {
            AppPrefs.getInstance().putObject("upload_token", response.getResult());
            return startUpload((BackupTokenBean) response.getResult(), data, key, isFirstUpload, true);
        }
        AppLogger.DebugLogger.getInstance().d("==getBackupToken fail" + response);
        int errorCode = -103;
        String errorMessage = "get token error, if u login or network is availabled";
        if (response != null) {
            errorCode = response.getCode();
            errorMessage = response.getMessage();
        }
        return Observable.error(new UploadException(errorCode, errorMessage));
    }

    /**
     * Both services deliver failures as unsuccessful results rather than errors, which is what
     * lets this step retry. The retry is a separate doUpload with the same options and its own
     * subscription. The failing first chain then ends in handleUploadResult's error, which
     * onUploadFailure does not pass on.
     */
    private void onFirstUploadResult(boolean isFirstUpload, Object data, String key, int type, int minutes, long classId, boolean isClassAudio, UploadResult result) throws Exception {
        if (result != null && result.isSuccess()) {
            if (callback != null) {
                callback.onUploadComplete(result.getKey(), result.getType(), result.getHash());
            }
        } else {
            if (isFirstUpload) {
                AppLogger.DebugLogger.getInstance().e("==第一次上传失败，重试互备上传");
                doUpload(data, key, type, minutes, classId, isClassAudio, false);
            } else {
                AppLogger.DebugLogger.getInstance().e("==第二次上传失败，回调错误处理");
            }
        }
    }

    /**
     * Reads the cached token again to name the platform that stored the file: the first attempt
     * keeps platForm, and the retry flips it, 1 to 2 or anything else to 1. A failed result ends
     * the chain with UploadException -102, a missing cached token with a plain RuntimeException.
     */
    private ObservableSource handleUploadResult(boolean isFirstUpload, int type, String key, long classId, boolean isClassAudio, UploadResult result) throws Exception {
        if (result == null || !result.isSuccess()) {
            String error = isClassAudio ? "saveClassAudio: failed upload failed" : "uploadSuccessNotify: failed upload failed";
            return Observable.error(new UploadException(-102, error));
        }
        BackupTokenBean backupTokenBean = (BackupTokenBean) AppPrefs.getInstance().getObject("upload_token");
        if (backupTokenBean != null) {
            int platForm;
            if (isFirstUpload) {
                AppLogger.DebugLogger.getInstance().e("==获取token成功，第一次上传，优先平台为" + backupTokenBean.getPlatForm());
                platForm = backupTokenBean.getPlatForm();
            } else {
                AppLogger.DebugLogger.getInstance().e("==获取token成功，第二次上传，优先平台为" + backupTokenBean.getPlatForm());
                platForm = backupTokenBean.getPlatForm() == 1 ? 2 : 1;
            }
            return requestSaveUpload(platForm, chooseBucket(backupTokenBean, isFirstUpload), type, key, classId, isClassAudio);
        }
        AppLogger.DebugLogger.getInstance().e("==获取缓存BackupTokenBean为空");
        String error = isClassAudio ? "saveClassAudio: failed getToken failed" : "uploadSuccessNotify: failed getToken failed";
        return Observable.error(new RuntimeException(error));
    }

    /**
     * A first attempt's failed upload (UploadException -102) is dropped, because the retry reports
     * its own outcome. Any other error, such as a failed save after a stored file, reaches the
     * callback with its UploadException code, or -102.
     */
    private void onUploadFailure(boolean isClassAudio, boolean isFirstUpload, Throwable error) throws Exception {
        AppLogger.DebugLogger.getInstance().e(isClassAudio ? "==saveClassAudio failed" : "==uploadSuccessNotify failed" + error.getMessage());
        int code = error instanceof UploadException ? ((UploadException) error).getCode() : -102;
        if (!(isFirstUpload && error instanceof UploadException && code == -102) && callback != null) {
            callback.onUploadError(code, error.getMessage());
        }
    }

    /**
     * Runs on completion. Afterwards the next upload needs attachCallback again.
     */
    private void detachCallback() throws Exception {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        callback = null;
    }

    /**
     * Uses callback as the lifecycle owner, so it must still be attached when this runs; AutoDispose
     * ends the subscription at ON_DESTROY.
     */
    private void subscribeUpload(Observable observable, Consumer<? super BaseResponse> onSuccess, Consumer<? super Throwable> onError, Action onComplete) {
        disposable = ((ObservableSubscribeProxy) observable.as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(callback, Lifecycle.Event.ON_DESTROY))))
                .subscribe(onSuccess, onError, onComplete);
    }

    /**
     * Only type 2 is saved. Class audio sends the key as a one-item audioKeys list with classId;
     * otherwise uploadSuccess gets bucket, the key as fileKeys, and platForm. Other types fail
     * with UploadException -104, which the callback hears even on a first attempt.
     */
    private Observable<BaseResponse> requestSaveUpload(int platForm, String bucket, int type, String fileKey, long classId, boolean isClassAudio) {
        if (type == 2) {
            if (isClassAudio) {
                ArrayList<String> keys = new ArrayList<>();
                keys.add(fileKey);
                Map<String, Object> params = new HashMap<>();
                params.put("audioKeys", keys);
                params.put("classId", classId);
                return RetrofitClient.getApiService().saveClassAudio(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
            Map<String, Object> params = new HashMap<>();
            params.put("bucket", bucket);
            params.put("fileKeys", fileKey);
            params.put("platForm", platForm);
            return RetrofitClient.getApiService().uploadSuccess(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
        return Observable.error(new UploadException(-104, "not support this type " + type));
    }

    /**
     * Each upload gets a new delegate and uploader built from the token's OSS credentials. They
     * are reapplied only when the token was just fetched.
     */
    private Observable<UploadResult> uploadWithOss(BackupTokenBean bean, Object data, String key, boolean refreshCredentials) {
        OssUploadDelegate ossDelegate = new OssUploadDelegate(bean.getOssBucket(), bean.getAccessKeyId(), bean.getAccessKeySecret(), bean.getSecurityToken(), bean.getEndPoint(), callback);
        if (refreshCredentials) {
            ossDelegate.refreshCredentials();
        }
        return ossDelegate.upload(bean.getSecurityToken(), data, key);
    }

    private Observable<UploadResult> uploadWithQiniu(BackupTokenBean bean, Object data, String key) {
        return new QiniuUploadDelegate(callback).upload(bean.getQiniuToken(), data, key);
    }

    /**
     * Runs inline on the main looper; otherwise posts to mainHandler to run later.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
