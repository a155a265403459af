package com.norrelix.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the JavaScript side of Cordova for the example host: starts MainActivity under
 * Robolectric, sends each call of a calls file (one call a line: {@code action [JSON args]})
 * through the CordovaBridge as cordova.exec does, and prints every result it receives.
 * Run: {@code mvn -B -q test -Dtest=ExampleHost -Dhost.calls=example/calls.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Callback ids and every jsExec call use this service name, so it must match the plugin name
     * config.xml registers.
     */
    public static final String SERVICE = "VideoPlayer";

    /** The host started under Robolectric, with the bridge secret that Cordova gave it. */
    public static class Host {
        public final ActivityController<MainActivity> controller;
        public final RecordingWebViewEngine engine;
        public final CordovaBridge bridge;
        public final int secret;
        private int nextId = 0;

        public Host() throws Exception {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            CordovaWebView webView = controller.get().getAppView();
            engine = (RecordingWebViewEngine) webView.getEngine();
            bridge = engine.getBridge();
            // Cordova answers a "gap_init:" prompt with a new bridge secret as a decimal string.
            // Every later jsExec and jsRetrieveJsMessages must pass it.
            secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/index.html", "", "gap_init:0"));
        }

        /** Sends one call; returns its callback id and the encoded results it answered at once. */
        public String[] exec(String action, String argsJson) throws Exception {
            String callbackId = SERVICE + (++nextId);
            String answer = bridge.jsExec(secret, SERVICE, action, callbackId, argsJson);
            // An empty answer becomes "" rather than null, so it can be joined with the polled
            // text.
            return new String[] {callbackId, answer == null ? "" : answer};
        }

        /** Results that arrived later, polled while the main looper idles for up to timeoutMs. */
        public String poll(long timeoutMs) throws Exception {
            StringBuilder all = new StringBuilder();
            long end = System.currentTimeMillis() + timeoutMs;
            do {
                // Runs the tasks posted to the main looper, so plugin results sent from there are
                // queued before the bridge is read.
                shadowOf(Looper.getMainLooper()).idle();
                String queued = bridge.jsRetrieveJsMessages(secret, false);
                String messages = (queued == null ? "" : queued) + engine.takeEvaluated();
                // The loop runs at least once. It stops at the first empty round after some text
                // arrived, so an answering call returns about 20 ms later. A call that never
                // answers waits the full timeoutMs.
                if (!messages.isEmpty()) all.append(messages);
                else if (all.length() > 0) break;
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
            return all.toString();
        }

        public void close() {
            // Goes through the whole lifecycle so the plugins get onPause, onStop and onDestroy.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Every JSON body sent to callbackId in the received text, in the order received: queued
     * ({@code " id s{...}"}) or evaluated ({@code "callbackFromNative('id',...,[\"{...}\"]"}). A body
     * that is not a JSON object comes back as {"raw": value}.
     */
    public static List<JSONObject> bodies(CharSequence received, String callbackId) throws JSONException {
        String text = received.toString();
        // Keyed by offset, so bodies from both forms come back in the order they appear in the
        // text.
        TreeMap<Integer, JSONObject> found = new TreeMap<>();
        // The trailing " s" or "'," keeps "VideoPlayer1" from matching inside "VideoPlayer10".
        for (String mark : new String[] {" " + callbackId + " s", "'" + callbackId + "',"}) {
            for (int at = text.indexOf(mark); at >= 0; at = text.indexOf(mark, at + 1)) {
                // In the evaluated form the body starts right after the first '[' that follows the
                // mark.
                int start = mark.endsWith("s") ? at + mark.length() : text.indexOf("[", at) + 1;
                Object value = new JSONTokener(text.substring(start)).nextValue();
                JSONObject body;
                if (value instanceof JSONObject) {
                    body = (JSONObject) value;
                } else {
                    // An evaluated body arrives as a JSON string and is parsed a second time. A
                    // string that is not an object, or any other value, becomes {"raw": value}.
                    try {
                        body = new JSONObject((String) value);
                    } catch (JSONException | ClassCastException e) {
                        body = new JSONObject().put("raw", value);
                    }
                }
                found.put(at, body);
            }
        }
        return new ArrayList<>(found.values());
    }

    @Test
    public void runCallsFile() throws Exception {
        String file = System.getProperty("host.calls", "example/calls.txt");
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        Host host = new Host();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            // A line without arguments sends an empty array.
            String args = space < 0 ? "[]" : line.substring(space + 1).trim();
            String[] sent = host.exec(action, args);
            // Results answered at once come first, then those that arrive within 2 s.
            String results = sent[1] + host.poll(2000);
            System.out.println("RESULT " + action + " " + sent[0] + " " + results);
        }
        host.close();
    }
}
