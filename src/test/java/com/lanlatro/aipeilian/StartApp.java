/*
 * Runs the app under Robolectric and plays a text script against it, one command per line.
 * Commands cover calls on the Flutter method channel, messages posted from the lesson page's
 * bridge, clock advances, microphone input, permission answers, page lifecycle, and backend setup
 * through Harness. After each line the clock is advanced by zero to run what is due, and report
 * prints everything observable that changed since the last step: activities started, the stored
 * token, scripts the page ran, synthesizer events, toasts, dialogs, and a finishing page. Fields
 * hold the last seen value of each of these so that only differences are printed. At the end it
 * lets 200 ms pass, reports once more, and prints the backend's log and the recordings.
 */
package com.lanlatro.aipeilian;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.common.PrefsManager;

import com.lanlatro.classroom.Tracker;

import org.robolectric.RuntimeEnvironment;

import com.lanlatro.aipeilian.stand_in.ShadowFluidSynth;
import com.lanlatro.aipeilian.stand_in.ShadowPageWebView;
import com.lanlatro.aipeilian.stand_in.WavMicrophone;
import com.lanlatro.x5_webview.RecognizeJsInterface;
import com.lanlatro.x5_webview.X5WebViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start: runs the app under Robolectric as the host would and plays a script (see README):
 * {@code mvn test -Dtest=StartApp -Dscript=FILE}. Prints what the app does in answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Name of the channel the flutter command sends its method calls on.
     */
    private static final String CHANNEL = "plugins.flutter.io/goToNative_method";

    /**
     * Built once in run; the dart command sends through this activity's Flutter engine.
     */
    private MainActivity main;
    /**
     * The lesson page activity and its controller. report sets them when such a page is started
     * and clears them once it finishes.
     */
    private Activity page;
    private ActivityController<X5WebViewActivity> pageController;
    /**
     * Number of toasts already printed, so report only prints a toast when the count grows.
     */
    private int toasts;
    /**
     * The last dialog printed, compared by identity to spot a new one.
     */
    private Dialog dialog;
    /**
     * Last printed token. It starts empty, so an empty stored token prints nothing.
     */
    private String token = "";
    /**
     * Set by the result callbacks; dart resets it before each send.
     */
    private boolean replied;
    /**
     * Last printed Tracker info; a line is printed only when the info changes.
     */
    private String tracker;
    /**
     * The synthesizer shadow being followed. synthEvents counts how many of its events were
     * already printed.
     */
    private ShadowFluidSynth synth;
    private int synthEvents;

    @Test
    public void run() throws Exception {
        // Without -Dscript, the bundled example script runs.
        String script = System.getProperty("script", "src/test/resources/start/example.txt");
        if (System.getProperty("applog") != null) {
            ShadowLog.stream = System.out; // -Dapplog=1: the app's log too
        }
        Harness.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user allows the microphone when the page asks; a `permission deny ..` line says no.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Baseline, so the first tracker line only appears after a script line changes it.
        tracker = Tracker.getInfo();
        say("app", RuntimeEnvironment.getApplication().getClass().getName() + " started, " + main.getClass().getSimpleName() + " shown");
        for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The placeholders are only replaced once a backend command has set one. Before that
            // they stay literal in the line.
            if (Harness.backend() != null) {
                line = line.replace("${backend}", Harness.backend().getBaseUrl()).replace("${recordKey}", Harness.lastRecordKey());
            }
            say(">", line);
            // Splits at the first whitespace: the first word picks the command, and the rest is
            // its argument, empty when there is none.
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
                    // The WAV's samples become the microphone's input for the commands that
                    // follow.
                    WavMicrophone.fromWav(new File(rest.trim())).install();
                    break;
                case "midi":
                    Harness.playMidi(rest.trim());
                    break;
                case "permission":
                    permission(rest.trim());
                    break;
                case "activity":
                    pageLifecycle(rest.trim());
                    break;
                case "tone":
                    Harness.tone(rest.trim());
                    break;
                case "backend":
                    Harness.setBackend(rest.trim());
                    break;
                case "wav":
                    // wav FILE SPEC writes a tone file. serve PATH FILE serves a local file's
                    // bytes, and model NAME serves a short text body naming itself.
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
                default:
                    // An unknown kind is printed and skipped rather than ending the run.
                    say("?", "unknown line kind " + parts[0]);
            }
            // A zero advance runs what the line posted for now without moving the clock.
            Harness.advance(0);
            report();
            if (!Tracker.getInfo().equals(tracker)) {
                tracker = Tracker.getInfo();
                say("tracker", tracker);
            }
        }
        Harness.advance(200);
        report();
        Harness.printBackend();
        Harness.printRecordings();
    }

    /**
     * flutter METHOD [JSON]: the JSON object's top-level keys become the call's argument map. With
     * no JSON, the map is empty.
     */
    private void dart(String rest) throws Exception {
        String[] parts = rest.split("\\s+", 2);
        replied = false;
        Map<String, Object> args = new HashMap<>();
        if (parts.length > 1) {
            JSONObject json = new JSONObject(parts[1]);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                args.put(key, json.get(key));
            }
        }
        // Each result callback sets replied, so a reply given before send returns is printed at
        // once.
        boolean sent = main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(CHANNEL, new MethodCall(parts[0], args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replied = true;
                say("dart", "success " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                replied = true;
                say("dart", "error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                replied = true;
                say("dart", "not implemented");
            }
        });
        if (!sent) {
            say("dart", "no handler on " + CHANNEL);
        } else if (!replied) {
            say("dart", "no reply");
        }
    }

    /** {@code grant|deny NAME}: the user's answer when the app asks for a permission. */
    private void permission(String rest) {
        String[] parts = rest.split("\\s+", 2);
        // Any first word other than deny grants the named permission.
        if ("deny".equals(parts[0])) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(parts[1]);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(parts[1]);
        }
    }

    /** {@code pause|resume}: the lesson page's activity goes to the background or comes back. */
    private void pageLifecycle(String what) {
        if (pageController == null) {
            say("activity", "no page open");
        } else if ("pause".equals(what)) {
            // Going to the background is pause then stop. Any word other than pause brings the
            // page back with restart, start and resume.
            pageController.pause().stop();
        } else {
            pageController.restart().start().resume();
        }
    }

    private void pagePost(String message) throws InterruptedException {
        // postFromPage returns false when the page has no bridge registered, and in that case
        // nothing is sent.
        if (!Harness.postFromPage(message)) {
            say("page", "no APPWebViewJavascriptBridge registered");
            return;
        }
        // The bridge parses on a background thread and answers on the main one: give it up to
        // 300 ms, less once something comes back.
        for (int waited = 0; waited < 300; waited += 10) {
            Harness.advance(10);
            if (report()) {
                // Example: if something comes back at the 40 ms step, waited jumps to 250. Four
                // more 10 ms steps then run, so the wait totals 90 ms instead of 300.
                waited = Math.max(waited, 250);
            }
        }
    }

    /** Prints what happened since the last call; true if anything did. */
    private boolean report() {
        boolean any = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Drains every activity started since the last call. It prints the class and extras, or
        // the action and data when the intent has no component.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            say("activity", started.getComponent() != null ? started.getComponent().getClassName() + " " + extras(started.getExtras())
                    : started.getAction() + " " + started.getData());
            if (started.getComponent() != null && X5WebViewActivity.class.getName().equals(started.getComponent().getClassName())) {
                // A started lesson page is built from its own intent and taken through setup so
                // its web view and bridge exist. A later page replaces the one kept here.
                pageController = Robolectric.buildActivity(X5WebViewActivity.class, started).setup();
                page = pageController.get();
                WebView web = findWebView(page.getWindow().getDecorView());
                say("page", web == null ? "no web view" : "loaded " + shadowOf(web).getLastLoadedUrl() + ", bridge APPWebViewJavascriptBridge "
                        + (shadowOf(web).getJavascriptInterface("APPWebViewJavascriptBridge") != null ? "registered" : "missing"));
            }
        }
        String stored = PrefsManager.getDefault().getString("token");
        // A token change is printed but does not set any, so it does not shorten pagePost's wait.
        if (!stored.equals(token)) {
            token = stored;
            say("prefs", "token=" + token);
        }
        for (String js : ShadowPageWebView.takeScripts()) {
            any = true;
            say("js", js);
            // decryptPayload gives null when a script carries nothing it can decrypt, and then
            // only the raw script is printed.
            String plain = Harness.decryptPayload((RecognizeJsInterface) ShadowPageWebView.pageObject("APPWebViewJavascriptBridge"), js);
            if (plain != null) {
                say("js", "  decrypted: " + plain);
            }
        }
        reportSynth();
        // Compares with the count already printed, so when several toasts appear in one step only
        // the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            any = true;
            toasts = ShadowToast.shownToastCount();
            say("toast", ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // Identity check: only a dialog not printed before is reported, with its message view's
        // text when it has one.
        if (latest != null && latest != dialog) {
            dialog = latest;
            any = true;
            TextView message = latest.findViewById(android.R.id.message);
            say("dialog", latest.getClass().getSimpleName() + (message != null ? " " + message.getText() : ""));
        }
        if (page != null && page.isFinishing()) {
            say("activity", "page finishing");
            // The finished page is destroyed and forgotten, and report runs again to print what
            // the finish caused, such as an activity it started. page is null by then, so this
            // branch does not repeat.
            pageController.pause().stop().destroy();
            page = null;
            pageController = null;
            report();
            any = true;
        }
        return any;
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the synthesizer stand-in was told since the last step: font loaded, notes on and off. */
    private void reportSynth() {
        ShadowFluidSynth latest = ShadowFluidSynth.latest();
        if (latest == null) {
            return;
        }
        // A new synthesizer instance restarts the event count and prints its sound fonts first.
        if (latest != synth) {
            synth = latest;
            synthEvents = 0;
            say("synth", "sound font " + latest.getSoundFonts());
        }
        List<String> events = latest.getEvents();
        // Only events past synthEvents are printed, joined on one line.
        if (events.size() > synthEvents) {
            say("synth", String.join(", ", events.subList(synthEvents, events.size())));
            synthEvents = events.size();
        }
    }

    private static String extras(Bundle extras) {
        if (extras == null) {
            return "{}";
        }
        StringBuilder out = new StringBuilder("{");
        for (String key : extras.keySet()) {
            // out.length() > 1 means a pair is already in the buffer, so a separator goes before
            // every pair but the first, giving for example {a=1, b=2}.
            out.append(out.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
        }
        return out.append('}').toString();
    }

    static void say(String kind, Object text) {
        // Every output line has the form "[kind] text" on standard output.
        System.out.println("[" + kind + "] " + text);
    }
}
