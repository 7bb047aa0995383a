package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.X5WebViewActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** Test helper: the lesson page opened as Dart opens it, talked to as its JavaScript would. */
public final class LessonPage {

    final ActivityController<X5WebViewActivity> controller;
    final RecognizeJsInterface bridge;
    private final List<String> scripts = new ArrayList<>();

    private LessonPage(ActivityController<X5WebViewActivity> controller) {
        this.controller = controller;
        this.bridge = (RecognizeJsInterface) ShadowPageWebView.pageObject("APPWebViewJavascriptBridge");
    }

    /** MainActivity gets goNativePage from Dart and the X5WebViewActivity it starts is shown. */
    static LessonPage open(int musicType) throws Exception {
        Harness.start();
        ShadowPageWebView.takeScripts();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("classUrl", "file:///android_asset/index.html");
        args.put("musicType", musicType);
        args.put("token", "tok-1");
        args.put("userId", 7);
        args.put("memberLevel", 1);
        Harness.dart(main, "goNativePage", args);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LessonPage page = new LessonPage(Robolectric.buildActivity(X5WebViewActivity.class, started).setup());
        Harness.advance(100);
        return page;
    }

    /** The page's postMessage to APPWebViewJavascriptBridge. */
    void post(String key, String args) {
        bridge.postMessage("{\"key\":\"" + key + "\",\"args\":" + args + "}");
    }

    /** Posts key with more args and a callback; the page's answer to it (null if none in 3 s). */
    String ask(String key, String moreArgs) {
        post(key, "{\"callJs\":\"answer\"" + moreArgs + "}");
        return await("answer", 3000);
    }

    /** The argument of the first call of function on the page, waiting up to ms; null if none came. */
    String await(String function, long ms) {
        String prefix = "javascript:" + function + "(";
        for (long waited = 0; ; waited += 20) {
            scripts.addAll(ShadowPageWebView.takeScripts());
            for (String script : scripts) {
                if (script.startsWith(prefix)) {
                    scripts.remove(script);
                    return script.substring(prefix.length(), script.length() - 1);
                }
            }
            if (waited >= ms) {
                return null;
            }
            Harness.advance(20);
        }
    }

    /**
     * Lets time pass until the page gets a call starting with javascript:PREFIX and holding part (at
     * most ms); returns the whole call, or null. The calls before it are passed over.
     */
    String awaitScript(String prefix, String part, long ms) {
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

    String awaitScript(String prefix, long ms) {
        return awaitScript(prefix, "", ms);
    }

    /** Calls the page got after the last one an await returned, in order. */
    List<String> scripts() {
        scripts.addAll(ShadowPageWebView.takeScripts());
        return new ArrayList<>(scripts);
    }

    /**
     * A stand-in for one of the app's listener interfaces (a RecordView, a SpecXListener, the
     * page's bridge) that notes each call as "name[args]"; its lifecycle is resumed.
     */
    public static <T> T listener(Class<T> type, List<String> calls) {
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        T proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getName().equals("getLifecycle")) {
                return lifecycle[0];
            }
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getSimpleName();
            }
            synchronized (calls) {
                calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
            }
            return method.getReturnType() == boolean.class ? false : null;
        }));
        if (proxy instanceof LifecycleOwner) {
            lifecycle[0] = new LifecycleRegistry((LifecycleOwner) proxy);
            lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
        return proxy;
    }

    /** Lets time pass until a call starting with name was noted, up to ms. */
    public static boolean awaitCall(List<String> calls, String name, long ms) {
        for (long waited = 0; waited <= ms; waited += 20) {
            synchronized (calls) {
                if (calls.stream().anyMatch(call -> call.startsWith(name))) {
                    return true;
                }
            }
            Harness.advance(20);
        }
        return false;
    }

    void close() {
        controller.pause().stop().destroy();
        Harness.advance(50);
    }
}
