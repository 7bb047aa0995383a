/*
 * Reads the stored environment name, falling back to "pro" when it is unset, and sets the shared
 * base URL before rebuilding the Retrofit client.
 */
package com.lanlatro.aipeilian.config;

import android.text.TextUtils;

import com.lanlatro.aipeilian.practice.http.RetrofitClient;

import app.common.PrefsManager;

public class EnvConfig {

    public static String baseUrl;

    public static String getEnvironment() {
        String env = PrefsManager.getDefault().getString("app_environment");
        // 使用 TextUtils.isEmpty 来判断 String 类型是否为空
        if (TextUtils.isEmpty(env)) {
            env = "";
        }

        // Null and empty both arrive here as empty, so any unset preference maps to "pro".
        if (TextUtils.isEmpty(env)) {
            return "pro";
        }
        return env;
    }

    public static void initBaseUrl(){
        getEnvironment();
        baseUrl = "https://api.service.example/";
        RetrofitClient.reCreate();
    }

}
