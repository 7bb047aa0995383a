/*
 * Contract for a web-view recorder bridge that combines RecordView and
 * RecognizeJsInterface.NativeActions with lifecycle callbacks. onResume, onPause and onDestroy are
 * tagged with the ON_RESUME, ON_PAUSE and ON_DESTROY events of the owner it is registered with.
 */
package com.lanlatro.aipeilian.recorder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.just.agentwebX5.AgentWebX5;
import com.lanlatro.aipeilian.i.RecordController;
import com.lanlatro.aipeilian.i.RecordView;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.bean.CallJsResultArgs;

public interface WebRecorderBridge  extends RecordView, RecognizeJsInterface.NativeActions, LifecycleObserver {
    boolean isReady();
    void setCallback(RecordController controller);
    void bindAgent(AgentWebX5 agentWeb);
    void evaluateScript(String name, String params);
    void onJsResult(int code, String message, CallJsResultArgs requestData);
    Object getHost();
    void reload();
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume();
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause();
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy();
}
