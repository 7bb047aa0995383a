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

import l.f0;
import l.h0;
import l.z;

public class TokenInterceptor implements z {
    private Map<String, String> headers;

    public TokenInterceptor(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public h0 intercept(a chain) throws IOException {
        f0.a builder = chain.request().i();
        // A null or empty map skips this loop, leaving only the token step.
        if (null != headers && headers.size() > 0) {
            for (String key : headers.keySet()) {
                builder.a(key, headers.get(key));
                builder.b();
            }
        }

        String token = PrefsManager.getDefault().getString("token");
        if (!TextUtils.isEmpty(token)) {
            builder.a("Jwt-Token", token);
            builder.b();
        }
        return chain.a(builder.b());
    }
}
