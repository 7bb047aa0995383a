/*
 * Adds headers to every request that passes through. First come the entries of the map given at
 * construction, then a Jwt-Token header read from the default PrefsManager. The token is read
 * again on each call, so a newly stored token applies to the next request without building a new
 * interceptor.
 */
package com.lanlatro.aipeilian.practice.http.interceptor;

import android.text.TextUtils;

import app.common.PrefsManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor {
    private Map<String, String> headers;

    public TokenInterceptor(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        // A null or empty map skips this loop, leaving only the token step.
        if (null != headers && headers.size() > 0) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }

        String token = PrefsManager.getDefault().getString("token");
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Jwt-Token", token);
        }
        return chain.proceed(builder.build());
    }
}
