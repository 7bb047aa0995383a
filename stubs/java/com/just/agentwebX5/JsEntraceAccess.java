/*
 * Stand-in for AgentWebX5's JavaScript entrance (not served): calls a page function by composing
 * javascript:method(params) and evaluating it in the web view.
 */
package com.just.agentwebX5;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

public class JsEntraceAccess {

    private final WebView webView;

    JsEntraceAccess(WebView webView) {
        this.webView = webView;
    }

    public void quickCallJs(String method, String... params) {
        quickCallJs(method, null, params);
    }

    /**
     * The params go in as written, joined by commas: method f with payload {"a":1} evaluates
     * javascript:f({"a":1}), and with payload "" it evaluates javascript:f().
     */
    public void quickCallJs(String method, ValueCallback<String> callback, String... params) {
        String js = "javascript:" + method + "(" + String.join(",", params) + ")";
        webView.evaluateJavascript(js, callback);
    }
}
