/*
 * On startup, reads "flutter.isOne" from the shared preferences file "FlutterSharedPreferences",
 * with "0" as the default. It then initialises AppContext, registers ActivityHolder for the
 * current activity, and sets the base URL. Only when the flag is something other than "0" does it
 * also start the X5 environment with X5PreInitListener and call
 * RammusPlugin.Companion.initPushService.
 */
package com.lanlatro.aipeilian;

import android.content.SharedPreferences;

import com.jarvanmo.rammus.RammusPlugin;
import com.lanlatro.aipeilian.app.ActivityHolder;
import com.tencent.smtt.sdk.QbSdk;
import com.lanlatro.aipeilian.config.EnvConfig;

import app.common.AppLogger;
import app.common.AppContext;

import io.flutter.app.FlutterApplication;

import kotlin.jvm.internal.Intrinsics;

public final class MyApplication extends FlutterApplication {


    @Override
    public void onCreate() {
        super.onCreate();

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = this.getSharedPreferences("FlutterSharedPreferences", 0);
        String isOne = sp.getString("flutter.isOne", "0");
        AppLogger.Companion.getInstance().d(Intrinsics.stringPlus("==isOne:", isOne));
        AppContext.init(this);
        registerActivityLifecycleCallbacks(ActivityHolder.getInstance());
        EnvConfig.initBaseUrl();
        // The null check keeps the comparison off a missing value; for example, "1" enables the
        // block and the default "0" skips it.
        if (isOne != null && (!Intrinsics.areEqual(isOne, "0"))) {
            //isOne 不为 "0" 时 初始化X5内核
            QbSdk.initX5Environment(this, new X5PreInitListener());

            RammusPlugin.Companion.initPushService(this);
        }
    }


}
