package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.X5WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The lesson page as tests reach it: opened by Dart's goNativePage on MainActivity, then talked to through its bridge. */
final class LessonPage {

    final ActivityController<X5WebViewActivity> controller;
    final RecognizeJsInterface bridge;
    private final List<String> scripts = new ArrayList<>();

    private LessonPage(ActivityController<X5WebViewActivity> controller) {
        this.controller = controller;
        this.bridge = (RecognizeJsInterface) ShadowPageWebView.pageObject("APPWebViewJavascriptBridge");
    }

    static LessonPage open(int musicType) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("classUrl", "file:///android_asset/index.html");
        args.put("musicId", "m1");
        args.put("musicType", musicType);
        args.put("token", "tok");
        args.put("userId", 7);
        args.put("memberLevel", 1);
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("plugins.flutter.io/goToNative_method", new MethodCall("goNativePage", args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        });
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LessonPage page = new LessonPage(Robolectric.buildActivity(X5WebViewActivity.class, started).setup());
        ShadowPageWebView.takeScripts();
        return page;
    }

    void post(String key, String args) {
        bridge.postMessage("{\"key\":\"" + key + "\",\"args\":" + args + "}");
    }

    String await(String prefix, long ms) {
        return await(prefix, "", ms);
    }

    /**
     * Lets time pass until the page gets a call starting with javascript:PREFIX and holding part (at
     * most ms); returns it, or null. The calls before it are passed over.
     */
    String await(String prefix, String part, long ms) {
        for (long waited = 0; waited <= ms; waited += 20) {
            List<String> seen = scripts();
            for (int i = 0; i < seen.size(); i++) {
                if (seen.get(i).startsWith("javascript:" + prefix) && seen.get(i).contains(part)) {
                    scripts.subList(0, i + 1).clear();
                    return seen.get(i);
                }
            }
            Harness.advance(20);
        }
        return null;
    }

    /** Calls the page got after the last one an await returned, in order. */
    List<String> scripts() {
        scripts.addAll(ShadowPageWebView.takeScripts());
        return new ArrayList<>(scripts);
    }

    void close() {
        controller.pause().stop().destroy();
        Harness.advance(0);
    }
}
