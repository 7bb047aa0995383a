package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.X5WebViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start: runs the app under Robolectric as the host would and plays a script (see README):
 * {@code mvn test -Dtest=StartApp -Dscript=FILE}. Prints what the app does in answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String CHANNEL = "plugins.flutter.io/goToNative_method";

    private MainActivity main;
    private Activity page;
    private ActivityController<X5WebViewActivity> pageController;
    private int toasts;
    private Dialog dialog;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "src/test/resources/start/example.txt");
        Harness.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        say("app", RuntimeEnvironment.getApplication().getClass().getName() + " started, " + main.getClass().getSimpleName() + " shown");
        for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (Harness.backend() != null) {
                line = line.replace("${backend}", Harness.backend().getBaseUrl()).replace("${recordKey}", Harness.lastRecordKey());
            }
            say(">", line);
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "flutter":
                    dart(rest);
                    break;
                case "page":
                    pagePost(rest);
                    break;
                case "wait":
                    Harness.advance(Long.parseLong(rest.trim()));
                    break;
                case "mic":
                    WavMicrophone.fromWav(new File(rest.trim())).install();
                    break;
                case "midi":
                    Harness.playMidi(rest.trim());
                    break;
                case "wav":
                    String[] wav = rest.trim().split("\\s+", 2);
                    Harness.writeTones(new File(wav[0]), wav[1]);
                    break;
                case "serve":
                    String[] served = rest.trim().split("\\s+", 2);
                    Harness.serveFile(served[0], Files.readAllBytes(new File(served[1]).toPath()));
                    break;
                case "model":
                    Harness.serveModel(rest.trim(), ("model " + rest.trim()).getBytes(StandardCharsets.UTF_8));
                    break;
                case "grant":
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest.trim());
                    break;
                default:
                    say("?", "unknown line kind " + parts[0]);
            }
            Harness.advance(0);
            report();
        }
        Harness.advance(200);
        report();
        Harness.printBackend();
    }

    private void dart(String rest) throws Exception {
        String[] parts = rest.split("\\s+", 2);
        Map<String, Object> args = new HashMap<>();
        if (parts.length > 1) {
            JSONObject json = new JSONObject(parts[1]);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                args.put(key, json.get(key));
            }
        }
        boolean sent = main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(CHANNEL, new MethodCall(parts[0], args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                say("dart", "success " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                say("dart", "error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                say("dart", "not implemented");
            }
        });
        if (!sent) {
            say("dart", "no handler on " + CHANNEL);
        }
    }

    private void pagePost(String message) {
        Object bridge = ShadowPageWebView.pageObject("APPWebViewJavascriptBridge");
        if (bridge == null) {
            say("page", "no APPWebViewJavascriptBridge registered");
            return;
        }
        ((RecognizeJsInterface) bridge).postMessage(message);
    }

    private void report() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            say("activity", started.getComponent() != null ? started.getComponent().getClassName() + " " + extras(started.getExtras()) : started.toString());
            if (started.getComponent() != null && X5WebViewActivity.class.getName().equals(started.getComponent().getClassName())) {
                ActivityController<X5WebViewActivity> controller = Robolectric.buildActivity(X5WebViewActivity.class, started).setup();
                page = controller.get();
                pageController = controller;
                say("page", "loaded " + shadowOf(Looper.getMainLooper()).isIdle());
            }
        }
        for (String js : ShadowPageWebView.takeScripts()) {
            say("js", js);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast", ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog) {
            dialog = latest;
            TextView message = latest.findViewById(android.R.id.message);
            say("dialog", latest.getClass().getSimpleName() + (message != null ? " " + message.getText() : ""));
        }
        if (page != null && page.isFinishing()) {
            say("activity", "page finishing");
            page = null;
            // As the host does with a finished activity.
            pageController.pause().stop().destroy();
        }
    }

    private static String extras(Bundle extras) {
        if (extras == null) {
            return "{}";
        }
        StringBuilder out = new StringBuilder("{");
        for (String key : extras.keySet()) {
            out.append(out.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
        }
        return out.append('}').toString();
    }

    static void say(String kind, Object text) {
        System.out.println("[" + kind + "] " + text);
    }
}
