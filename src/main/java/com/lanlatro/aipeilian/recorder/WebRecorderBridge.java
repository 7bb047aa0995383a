/*
 * Contract for a web-view recorder bridge that combines RecordView and
 * RecognizeJsInterface.NativeActions with lifecycle callbacks. onResume, onPause and onDestroy are
 * tagged with the ON_RESUME, ON_PAUSE and ON_DESTROY events of the owner it is registered with.
 */
package com.lanlatro.aipeilian.recorder;

import androidx.lifecycle.h_2;
import androidx.lifecycle.k_2;

import com.just.agentwebX5.AgentWebX5;
import com.lanlatro.aipeilian.i.RecordController;
import com.lanlatro.aipeilian.i.RecordView;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.bean.CallJsResultArgs;

public interface WebRecorderBridge  extends RecordView, RecognizeJsInterface.NativeActions, k_2 {
    boolean isReady();
    void setCallback(RecordController controller);
    void bindAgent(AgentWebX5 agentWeb);
    void evaluateScript(String name, String params);
    void onJsResult(int code, String message, CallJsResultArgs requestData);
    Object getHost();
    void reload();
    @androidx.lifecycle.s(h_2.b.ON_RESUME)
    void onResume();
    @androidx.lifecycle.s(h_2.b.ON_PAUSE)
    void onPause();
    @androidx.lifecycle.s(h_2.b.ON_DESTROY)
    void onDestroy();
}
