/*
 * Base for the Robolectric tests: it opens real MainActivity instances, drives their
 * NativeBridge.call with JSON requests, and records the scripts the bridge evaluates. Each opened
 * activity is destroyed after its test. await and assertNoMore idle the main looper between checks
 * so that scripts queued there are evaluated and recorded.
 */
package com.welvozo.nextbot;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Opens MainActivity under Robolectric and calls its bridge as the page would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    /**
     * Four dot-separated groups of one to three digits, used to check returned local addresses.
     */
    static final String IPV4 = "\\d{1,3}(\\.\\d{1,3}){3}";

    /** Keeps every script the bridge evaluates in a page, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Only records the script; the callback is never invoked, so tests get no evaluation
            // results.
            scripts.add(script);
        }
    }

    private final Map<WebView, ActivityController<MainActivity>> activities = new LinkedHashMap<>();

    WebView open() {
        // setup takes the activity through create, start and resume; the WebView set as content is
        // child 0 of android.R.id.content.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        activities.put(page, controller);
        return page;
    }

    void close(WebView page) {
        activities.remove(page).pause().stop().destroy();
    }

    @After
    public void closeAll() {
        // Iterates over a copy because close removes entries from the map.
        for (WebView page : new ArrayList<>(activities.keySet())) close(page);
    }

    /** NativeBridge.call with {"method": method, "args": {key: value, ...}} */
    static String call(WebView page, String method, Object... keysAndValues) throws JSONException {
        JSONObject args = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return bridge(page).call(new JSONObject().put("method", method).put("args", args).toString());
    }

    static JsBridge bridge(WebView page) {
        return (JsBridge) shadowOf(page).getJavascriptInterface("NativeBridge");
    }

    static List<String> scripts(WebView page) {
        return ((RecordingWebView) Shadow.extract(page)).scripts;
    }

    /** Runs the main looper until a callback script holding {@code expected} reaches the page, and takes it. */
    static String await(WebView page, String expected) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds; the match is removed
        // so that a later await waits for the next one.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts(page)) {
                if (script.contains(expected)) {
                    scripts(page).remove(script);
                    return script;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback with " + expected + " in " + scripts(page));
    }

    /** Drops what has come so far, then fails if a callback holding {@code unexpected} comes within 1.5 s. */
    static void assertNoMore(WebView page, String unexpected) throws InterruptedException {
        // The first pause and idle let callbacks already under way arrive and be discarded.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        scripts(page).clear();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : scripts(page)) assertFalse(script, script.contains(unexpected));
    }

    /** The arguments of the callback that a script makes */
    static JSONArray args(String script) throws JSONException {
        // Takes the text between the first '(' after ")window." and the last two characters and
        // parses it as a JSON array, so arguments "a",1 give ["a",1].
        int start = script.indexOf('(', script.indexOf(")window.")) + 1;
        return new JSONArray("[" + script.substring(start, script.length() - 2) + "]");
    }
}
