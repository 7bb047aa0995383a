/*
 * Holds the plain OkHttp client that downloads share when DownloadModel is given none.
 */
package com.lanlatro.aipeilian.d;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    private final OkHttpClient client = new OkHttpClient();

    private static class InstanceHolder {
        private static final HttpClientHolder instance = new HttpClientHolder();
    }

    private HttpClientHolder() {
    }

    public static HttpClientHolder getInstance() {
        return InstanceHolder.instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
