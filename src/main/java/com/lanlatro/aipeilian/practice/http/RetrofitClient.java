/*
 * Holds the one OkHttp client and Retrofit ApiService of the app. reCreate builds both from
 * EnvConfig.baseUrl: the client carries TokenInterceptor and CacheInterceptor and a 10 MB response
 * cache in the app's cache folder, so the offline branch can answer from it; Retrofit converts with
 * Gson and returns RxJava 2 Observables. Until reCreate runs, the getters build it on first use.
 */
package com.lanlatro.aipeilian.practice.http;

import com.lanlatro.aipeilian.config.EnvConfig;
import com.lanlatro.aipeilian.practice.http.interceptor.CacheInterceptor;
import com.lanlatro.aipeilian.practice.http.interceptor.TokenInterceptor;
import com.lanlatro.aipeilian.practice.http.service.ApiService;

import app.common.AppContext;

import java.io.File;
import java.util.HashMap;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private static volatile OkHttpClient okHttpClient;
    private static volatile ApiService apiService;

    public static ApiService getApiService() {
        if (apiService == null) {
            reCreate();
        }
        return apiService;
    }

    public static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            reCreate();
        }
        return okHttpClient;
    }

    /**
     * Call again after EnvConfig.baseUrl changes; later getters return the new client and service.
     */
    public static synchronized void reCreate() {
        File cacheDir = new File(AppContext.getContext().getCacheDir(), "http_cache");
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new TokenInterceptor(new HashMap<>()))
                .addInterceptor(new CacheInterceptor(AppContext.getContext()))
                .cache(new Cache(cacheDir, CACHE_SIZE))
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EnvConfig.baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        okHttpClient = client;
        apiService = retrofit.create(ApiService.class);
    }
}
