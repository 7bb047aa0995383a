/*
 * Sets the Cache-Control header on each response according to whether NetworkUtils reports a
 * network for the stored Context. Offline, the request is rebuilt with CacheControl.FORCE_CACHE
 * before chain.proceed and the response is marked only-if-cached with a long max-stale. Online, the
 * request goes through unchanged with a short max-age.
 */
package com.lanlatro.aipeilian.practice.http.interceptor;

import android.content.Context;

import app.common.NetworkUtils;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 缓存 拦截器
 */
public class CacheInterceptor implements Interceptor {

    private Context context;

    public CacheInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        //如果没有网络的话就读取本地缓存
        Request newRequest;

        if (!NetworkUtils.isNetworkAvailable(context)) {
            //force-cache 仅使用缓存数据，如果没有可用的缓存数据，请求将失败
            newRequest = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
            Response response = chain.proceed(newRequest);
            // 60 * 60 * 24 * 3 = 259200, so the header reads max-stale=259200, counted in seconds
            // as Cache-Control defines it.
            int maxStale = 60 * 60 * 24 * 3;//3天后过期
            return response.newBuilder().removeHeader("Pragma").removeHeader("Cache-Control").header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale).build();
        }
        //有网络的时候去请求网络数据
        Response response = chain.proceed(request);
        int maxAge = 60;//1分钟后过期
        // Here the header becomes "public, max-age=60".
        return response.newBuilder().removeHeader("Pragma").removeHeader("Cache-Control").header("Cache-Control", "public, max-age=" + maxAge).build();
    }
}
