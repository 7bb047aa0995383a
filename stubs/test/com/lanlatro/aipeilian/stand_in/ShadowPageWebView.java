/*
 * Host tool under Robolectric: the platform WebView's shadow, keeping every script the app evaluates
 * on the page and the objects it registers for the page's JavaScript (Robolectric's own shadow keeps
 * only the last script and each web view's own objects). Registered in robolectric.properties.
 */
package com.lanlatro.aipeilian.stand_in;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    private static final List<String> SCRIPTS = new ArrayList<>();
    private static final Map<String, Object> INTERFACES = new HashMap<>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        synchronized (INTERFACES) {
            INTERFACES.put(name, object);
        }
    }

    /** The object last registered under a name on any web view, as the page would reach it. */
    public static Object pageObject(String name) {
        synchronized (INTERFACES) {
            return INTERFACES.get(name);
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
    }

    /** Returns and forgets the scripts evaluated so far, in order. */
    public static List<String> takeScripts() {
        synchronized (SCRIPTS) {
            List<String> out = new ArrayList<>(SCRIPTS);
            SCRIPTS.clear();
            return out;
        }
    }
}
