/* Stand-in for AgentWebX5's JavaScript object holder (not served): adds objects to the web view. */
package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebView;

public class JsInterfaceHolder {

    private final WebView webView;

    JsInterfaceHolder(WebView webView) {
        this.webView = webView;
    }

    /**
     * A null object is skipped, so nothing is exposed under that name.
     */
    public void addJavaObject(String name, Object object) {
        if (object == null) {
            return;
        }
        webView.addJavascriptInterface(object, name);
    }
}
