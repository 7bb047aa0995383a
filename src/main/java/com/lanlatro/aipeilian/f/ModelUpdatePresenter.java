/*
 * Requests the latest model info and reports it to a ModelUpdateListener. checkNewModel gets the
 * request from ModelApiImpl, applies subscribeOn and observeOn with their schedulers, and subscribes with
 * handleResponse and handleError. When a lifecycle owner is given, the subscription is made on the
 * main thread and bound to that owner's ON_DESTROY. Both handlers do nothing while listener is
 * null.
 */
package com.lanlatro.aipeilian.f;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.lanlatro.aipeilian.bean.ModelInfoBean;
import com.lanlatro.aipeilian.practice.http.BaseResponse;

import app.common.ThrowableUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class ModelUpdatePresenter {

    private final Lifecycle lifecycle;
    private final ModelUpdateListener listener;
    private final ModelApi api;
    private final Handler handler;

    public ModelUpdatePresenter(Context context, Lifecycle lifecycle, ModelUpdateListener listener) {
        context.getApplicationContext();
        this.lifecycle = lifecycle;
        this.listener = listener;
        this.api = new ModelApiImpl();
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void handleResponse(BaseResponse<ModelInfoBean> response) throws Exception {
        if (listener != null) {
            // A null response and an unsuccessful one both give the same fixed message.
            // getResult() is passed on unchecked, even when it is null.
            if (response == null || !response.isSuccess()) {
                listener.onModelError(" is failed");
            } else {
                listener.onModelReady(response.getResult());
            }
        }
    }

    private void handleError(Throwable throwable) throws Exception {
        // The same text from ThrowableUtils.getRootCauseMessage is logged and handed to the listener.
        Log.d("ModelUpdatePresenter", "requestNewModel: error " + ThrowableUtils.getRootCauseMessage(throwable));
        if (listener != null) {
            listener.onModelError(ThrowableUtils.getRootCauseMessage(throwable));
        }
    }

    private void subscribeWithLifecycle(Observable<BaseResponse<ModelInfoBean>> observable, Consumer<BaseResponse<ModelInfoBean>> onSuccess, Consumer<Throwable> onError) {
        // AutoDispose ends the subscription when lifecycle reaches ON_DESTROY, so no callback
        // arrives after that event.
        ObservableSubscribeProxy<BaseResponse<ModelInfoBean>> autoSubscriber = observable.as(
                AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycle, Lifecycle.Event.ON_DESTROY))
        );
        autoSubscriber.subscribe(onSuccess, onError);
    }

    private Observable<BaseResponse<ModelInfoBean>> fetchNewModel() {
        return api.getNewModel();
    }

    private final void runOnMainThread(Runnable runnable) {
        // Runs the work inline on the main looper. Otherwise it posts the work to the main-thread
        // handler, so checkNewModel can return before the subscription exists.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 请求模型版本信息;
     */
    public void checkNewModel() {
        Consumer<BaseResponse<ModelInfoBean>> onSuccess = this::handleResponse;
        Consumer<Throwable> onError = this::handleError;
        Observable<BaseResponse<ModelInfoBean>> observable = fetchNewModel()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        if (lifecycle != null) {
            runOnMainThread(() -> subscribeWithLifecycle(observable, onSuccess, onError));
        } else {
            // With no lifecycle owner, subscribe runs at once, on the calling thread, with no
            // lifecycle binding.
            observable.subscribe(onSuccess, onError);
        }
    }

}
