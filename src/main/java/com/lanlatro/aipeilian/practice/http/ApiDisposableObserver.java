/*
 * RxJava observer base for API calls: it can show a loading dialog on subscribe, routes each
 * response by its code, and hides the dialog on a response or an error. Subclasses implement
 * onResult, which runs only for code 200.
 */
package com.lanlatro.aipeilian.practice.http;

import com.lanlatro.aipeilian.dialog.LoadingDialog;
import com.lanlatro.aipeilian.app.ActivityHolder;

import app.common.AppContext;
import app.common.AppLogger;
import app.common.NetworkUtils;
import app.common.PrefsManager;
import app.common.Toaster;

import io.reactivex.observers.DisposableObserver;

public abstract class ApiDisposableObserver<T> extends DisposableObserver<T> {
    /**
     * Set only through the constructor; true makes onStart show the dialog.
     */
    boolean needLoading = false;

    public ApiDisposableObserver() {
        this(false);
    }

    public ApiDisposableObserver(boolean needLoading) {
        this.needLoading = needLoading;
    }

    private LoadingDialog loading;

    /**
     * 显示loading
     */

    private void showLoading() {
        if (loading == null) {
            // Created once with the current activity from ActivityHolder and reused by later calls.
            loading = new LoadingDialog(ActivityHolder.getInstance().getCurrentActivity());
        }
        if (!loading.isShowing()) {
            loading.show();
        }
    }

    /**
     * 隐藏
     */
    private void dismissLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    public static final class CodeRule {
        static final int CODE_200 = 200;
        static final int CODE_500 = 500;
        static final int CODE_1002 = 1002;
        static final int CODE_401 = 401;
    }

    public abstract void onResult(T o);

    @Override
    public void onStart() {
        super.onStart();
        if (needLoading) {
            showLoading();
        }

        // With no network it only logs and calls the empty onComplete; the subscription is not
        // disposed.
        if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
            AppLogger.Companion.getInstance().debug("无网络，读取缓存数据");
            onComplete();
        }
    }

    @Override
    public void onError(Throwable throwable) {
        AppLogger.Companion.getInstance().error(throwable.getMessage());
        Toaster.showLong("网络请求失败,请检查网络");
        dismissLoading();
    }

    @Override
    public void onNext(T t) {
        // Every emitted item must be a BaseResponse, or this cast throws.
        BaseResponse response = (BaseResponse) t;
        switch (response.getCode()) {
            case CodeRule.CODE_200:
                onResult(t);
                break;
            // Both codes clear the stored token and show the re-login messages; no navigation
            // happens here.
            case CodeRule.CODE_401:
            case CodeRule.CODE_1002:
                Toaster.showLong("登录过期,请重新登录");
                PrefsManager.getDefault().putString("token", "");
                if (ActivityHolder.getInstance().getCurrentActivity() != null) {
                    Toaster.showShort("跳转登录页");
                }
                break;
            default:
                Toaster.showLong(response.getMessage());
                break;
        }
        // Runs for every code, so the dialog closes after any response; onComplete never closes
        // it.
        dismissLoading();
    }

    @Override
    public void onComplete() {

    }
}
