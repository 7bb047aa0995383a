/*
 * Requests the latest model info and reports it to a ModelUpdateListener. checkNewModel gets the
 * request from ModelApiImpl, applies b0 and N with their schedulers, and subscribes with
 * handleResponse and handleError. When a lifecycle owner is given, the subscription is made on the
 * main thread and bound to that owner's ON_DESTROY. Both handlers do nothing while listener is
 * null.
 */
package com.lanlatro.aipeilian.f;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.h_2;

import com.uber.autodispose.android.lifecycle.b;
import com.lanlatro.aipeilian.bean.ModelInfoBean;
import com.lanlatro.aipeilian.practice.http.BaseResponse;

import h.l.a.m_2;

import i.c.r.b.a;
import i.c.u.e_2;

public class ModelUpdatePresenter {

    private final h_2 lifecycleOwner;
    private final ModelUpdateListener listener;
    private final ModelApi api;
    private final Handler handler;

    public ModelUpdatePresenter(Context context, h_2 lifecycleOwner, ModelUpdateListener listener) {
        context.getApplicationContext();
        this.lifecycleOwner = lifecycleOwner;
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
        // The same text from h.o.a.d_2.c is logged and handed to the listener.
        Log.d("ModelUpdatePresenter", "requestNewModel: error " + h.o.a.d_2.c(throwable));
        if (listener != null) {
            listener.onModelError(h.o.a.d_2.c(throwable));
        }
    }

    private void subscribeWithLifecycle(i.c.h_2<BaseResponse<ModelInfoBean>> flowable, e_2<BaseResponse<ModelInfoBean>> onSuccess, e_2<Throwable> onError) {
        // AutoDispose ends the subscription when lifecycleOwner reaches ON_DESTROY, so no callback
        // arrives after that event.
        m_2<BaseResponse<ModelInfoBean>> autoSubscriber = flowable.d(
                h.l.a.d_2.a(b.e(lifecycleOwner, h_2.b.ON_DESTROY))
        );
        autoSubscriber.b(onSuccess, onError);
    }

    private i.c.h_2<BaseResponse<ModelInfoBean>> fetchNewModel() {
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
        e_2<BaseResponse<ModelInfoBean>> onSuccess = this::handleResponse;
        e_2<Throwable> onError = this::handleError;
        i.c.h_2<BaseResponse<ModelInfoBean>> flowable = fetchNewModel()
                .b0(i.c.y.a.c())
                .N(a.a());
        if (lifecycleOwner != null) {
            runOnMainThread(() -> subscribeWithLifecycle(flowable, onSuccess, onError));
        } else {
            // With no lifecycle owner, X subscribes at once, on the calling thread, with no
            // lifecycle binding.
            flowable.X(onSuccess, onError);
        }
    }

}
