/*
 * On startup, reads "flutter.isOne" from the shared preferences file "FlutterSharedPreferences",
 * with "0" as the default. It then initialises AppContext and the base URL. Only when the flag is
 * something other than "0" does it also start the X5 environment with X5PreInitListener and call
 * j_2.b.a.
 */
package com.lanlatro.aipeilian;

import android.content.SharedPreferences;

import com.jarvanmo.rammus.j_2;
import com.tencent.smtt.sdk.QbSdk;
import com.lanlatro.aipeilian.config.EnvConfig;

import app.common.AppLogger;
import app.common.AppContext;

import io.flutter.app.FlutterApplication;

import j.x.d.l_2;

public final class MyApplication extends FlutterApplication {


    @Override
    public void onCreate() {
        super.onCreate();

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = this.getSharedPreferences("FlutterSharedPreferences", 0);
        String isOne = sp.getString("flutter.isOne", "0");
        AppLogger.Companion.getInstance().d(l_2.l("==isOne:", isOne));
        AppContext.init(this);
        EnvConfig.initBaseUrl();
        // The null check keeps the comparison off a missing value; for example, "1" enables the
        // block and the default "0" skips it.
        if (isOne != null && (!l_2.b(isOne, "0"))) {
            //isOne 不为 "0" 时 初始化X5内核
            QbSdk.initX5Environment(this, new X5PreInitListener());

            j_2.b.a(this);
        }
    }


}
