/*
 * Sets the Cache-Control header on each response according to whether NetworkUtils reports a
 * network for the stored Context. Offline, the request is rebuilt with e_2.n before chain.a and
 * the response is marked only-if-cached with a long max-stale. Online, the request goes through
 * unchanged with a short max-age.
 */
package com.lanlatro.aipeilian.practice.http.interceptor;

import android.content.Context;

import app.common.NetworkUtils;

import java.io.IOException;

import l.e_2;
import l.f0;
import l.h0;
import l.z;

/**
 * 缓存 拦截器
 */
public class CacheInterceptor implements z {

    private Context context;

    public CacheInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public h0 intercept(a chain) throws IOException {
        f0 request = chain.request();
        //如果没有网络的话就读取本地缓存
        f0 newRequest;

        if (!NetworkUtils.isNetworkAvailable(context)) {
            //force-cache 仅使用缓存数据，如果没有可用的缓存数据，请求将失败
            newRequest = request.i().c(e_2.n).b();
            h0 response = chain.a(newRequest);
            // 60 * 60 * 24 * 3 = 259200, so the header reads max-stale=259200, counted in seconds
            // as Cache-Control defines it.
            int maxAge = 60 * 60 * 24 * 3;//3天后过期
            return response.P().r("Pragma").r("Cache-Control").j("Cache-Control", "public, only-if-cached, max-stale=" + maxAge).c();
        }
        //有网络的时候去请求网络数据
        h0 response = chain.a(request);
        int maxAge = 60;//1分钟后过期
        // Here the header becomes "public, max-age=60".
        return response.P().r("Pragma").r("Cache-Control").j("Cache-Control", "public, max-age=" + maxAge).c();
    }
}
