/*
 * Stand-in for AgentWebX5 (not served): builds a Tencent X5 WebView (tbssdk, which falls back to
 * the system WebView without an X5 core) inside the given parent, applies the settings, clients
 * and JavaScript objects the builder collected, and loads the URL.
 */
package com.just.agentwebX5;

import android.app.Activity;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentWebX5 {

    private final Builder builder;
    private final WebView webView;
    private final JsInterfaceHolder jsInterfaceHolder;
    private final JsEntraceAccess jsEntraceAccess;

    private AgentWebX5(Builder builder) {
        this.builder = builder;
        webView = new WebView(builder.activity);
        if (builder.parent != null) {
            builder.parent.addView(webView, builder.layoutParams);
        }
        jsInterfaceHolder = new JsInterfaceHolder(webView);
        jsEntraceAccess = new JsEntraceAccess(webView);
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /**
     * Applies the settings and clients, then adds the JavaScript objects given to the builder.
     */
    public AgentWebX5 ready() {
        if (builder.settings != null) {
            builder.settings.toSetting(webView);
        }
        if (builder.webViewClient != null) {
            webView.setWebViewClient(builder.webViewClient);
        }
        if (builder.webChromeClient != null) {
            webView.setWebChromeClient(builder.webChromeClient);
        }
        for (Map.Entry<String, Object> entry : builder.javaObjects.entrySet()) {
            jsInterfaceHolder.addJavaObject(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public AgentWebX5 go(String url) {
        webView.loadUrl(url);
        return this;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return jsInterfaceHolder;
    }

    public JsEntraceAccess getJsEntraceAccess() {
        return jsEntraceAccess;
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private WebChromeClient webChromeClient;
        private WebViewClient webViewClient;
        private WebDefaultSettingsManager settings;
        private final Map<String, Object> javaObjects = new LinkedHashMap<>();

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        /**
         * This stand-in draws no progress bar, so there is nothing to close.
         */
        public Builder closeProgressBar() {
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public Builder setWebSettings(WebDefaultSettingsManager settings) {
            this.settings = settings;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder addJavascriptInterface(String name, Object object) {
            javaObjects.put(name, object);
            return this;
        }

        public AgentWebX5 createAgentWeb() {
            return new AgentWebX5(this);
        }
    }
}
