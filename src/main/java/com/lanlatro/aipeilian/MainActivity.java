/*
 * Flutter host activity that listens on a MethodChannel named by channelName on the engine's
 * binary messenger. The handler logs every call's method name. For "goNativePage", it copies the
 * Dart call arguments into the extras of an Intent and opens X5WebViewActivity. For "saveUser", it
 * stores the "token" argument through PrefsManager. Other method names are only logged.
 */
package com.lanlatro.aipeilian;

import android.content.Intent;
import android.util.Log;

import com.lanlatro.x5_webview.X5WebViewActivity;

import app.common.AppLogger;
import app.common.PrefsManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {

    private final String channelName = "plugins.flutter.io/goToNative_method";

    private static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        AppLogger.Companion.getInstance().d("==configureFlutterEngine:" + call.method);
        if (Intrinsics.areEqual(call.method, "goNativePage")) {
            Intent intent = new Intent(activity, X5WebViewActivity.class);
            // The page address arrives as "classUrl" but is stored under the extra "url"; a
            // missing argument becomes a null extra, and a non-String value fails the cast.
            intent.putExtra("url", (String)call.argument("classUrl"));
            intent.putExtra("musicId", (String)call.argument("musicId"));
            // musicType, userId, memberLevel and pitchStatus are cast only to Serializable, so
            // numeric or other value types from Dart pass through unchanged.
            intent.putExtra("musicType", (java.io.Serializable)call.argument("musicType"));
            intent.putExtra("modelUrl", (String)call.argument("modelUrl"));
            intent.putExtra("token", (String)call.argument("token"));
            intent.putExtra("userId", (java.io.Serializable)call.argument("userId"));
            intent.putExtra("memberLevel", (java.io.Serializable)call.argument("memberLevel"));
            intent.putExtra("pitchStatus", (java.io.Serializable)call.argument("pitchStatus"));
            intent.putExtra("modelVersion", (String)call.argument("modelVersion"));
            activity.startActivity(intent);
            Log.d("TAG", Intrinsics.stringPlus("==configureFlutterEngine :", call.argument("classUrl")));
        } else if (Intrinsics.areEqual(call.method, "saveUser")) {
            // The token value is masked so it never reaches the log.
            AppLogger.Companion.getInstance().d("==token:***");
            PrefsManager prefs = PrefsManager.getDefault();
            Object token = call.argument("token");
            // The token is checked with Intrinsics.checkNotNull before the String cast and the write
            // to "token".
            Intrinsics.checkNotNull(token);
            prefs.putString("token", (String) token);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");

        // The superclass setup runs first, before this channel is registered on the same engine.
        super.configureFlutterEngine(flutterEngine);
        // The activity is captured here so the anonymous handler can pass it to the static
        // handleMethodCall.
        MainActivity context =this;
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelName).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
                handleMethodCall(context, call, result);
            }
        });
    }
}
