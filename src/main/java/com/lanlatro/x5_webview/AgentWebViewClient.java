/*
 * The lesson page's web view client; it keeps every default of the Tencent WebViewClient.
 */
package com.lanlatro.x5_webview;

import com.tencent.smtt.sdk.WebViewClient;

public class AgentWebViewClient extends WebViewClient {
}
