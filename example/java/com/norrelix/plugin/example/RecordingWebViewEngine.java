package com.norrelix.plugin.example;

import android.content.Context;
import android.webkit.ValueCallback;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The example host's web view engine (config.xml preference "webview"): the system engine, which
 * also keeps the JavaScript that native code evaluates directly (results the plugin sends with
 * sendPluginResultSync), so that the host, playing the JavaScript side, can read them.
 */
public class RecordingWebViewEngine extends SystemWebViewEngine {
    private final List<String> evaluated = new ArrayList<>();

    public RecordingWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    public CordovaBridge getBridge() {
        return bridge;
    }

    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        // Guarded because scripts may be evaluated off the host's thread. takeEvaluated uses the
        // same lock.
        synchronized (evaluated) {
            evaluated.add(js);
        }
        super.evaluateJavascript(js, callback);
    }

    /** The JavaScript evaluated since the last call. */
    public String takeEvaluated() {
        synchronized (evaluated) {
            // Joined in call order and cleared under one lock, so no script is returned twice or
            // lost between the two steps.
            String all = String.join("", evaluated);
            evaluated.clear();
            return all;
        }
    }
}
