/*
 * Stand-in for AgentWebX5's JavaScript entrance (not served): calls a page function by composing
 * javascript:method(params) and evaluating it in the web view.
 */
package com.just.agentwebX5;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsEntraceAccess {

    private final WebView webView;

    JsEntraceAccess(WebView webView) {
        this.webView = webView;
    }

    public void quickCallJs(String method, String... params) {
        quickCallJs(method, null, params);
    }

    /**
     * JSON params go in as written and any other text in double quotes, joined by commas, as the
     * bridge logs its calls: method f with payload {"a":1} evaluates javascript:f({"a":1}), with
     * payload abc it evaluates javascript:f("abc").
     */
    public void quickCallJs(String method, ValueCallback<String> callback, String... params) {
        StringBuilder args = new StringBuilder();
        for (String param : params) {
            args.append(args.length() > 0 ? "," : "").append(isJson(param) ? param : "\"" + param + "\"");
        }
        webView.evaluateJavascript("javascript:" + method + "(" + args + ")", callback);
    }

    private static boolean isJson(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        try {
            if (text.startsWith("[")) {
                new JSONArray(text);
            } else {
                new JSONObject(text);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
