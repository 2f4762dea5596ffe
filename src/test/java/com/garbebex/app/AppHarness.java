/*
 * Gives each test a running MainActivity with its Capacitor bridge and lets the test act as the
 * page. post writes a plugin message into the bridge's JavaScript interface, the RecordingWebView
 * shadow records every script the bridge evaluates back into scripts, and answers finds replies
 * there by callback id. settle runs the work a message sets off: background loopers, then services
 * the app started, then the main looper, repeated until the main looper is idle.
 */
package com.garbebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.rollbar.android.Rollbar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host: it starts MainActivity as the launcher does, sends the web layer's messages to
 * Capacitor's bridge, and starts the services that the app asks for, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public abstract class AppHarness {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    /** Every script the bridge evaluated in the page, in order. */
    protected static final List<String> scripts = new ArrayList<>();
    /** Every intent that started a service, in order. */
    protected final List<Intent> serviceStarts = new ArrayList<>();
    /**
     * Keyed by service class name; a service is created on its first start, and later starts go to
     * the same controller and instance.
     */
    protected final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counter behind call's callback ids, giving c1, c2 and so on within one test.
     */
    private int callbacks;

    @Before
    public void launch() throws Exception {
        // scripts is static so the shadow, which holds no harness reference, can fill it; clearing
        // it here keeps one test's replies out of the next.
        scripts.clear();
        // Sets Rollbar's static notifier to null so the activity started below initialises Rollbar
        // afresh instead of finding the previous test's instance.
        Field notifier = Rollbar.class.getDeclaredField("notifier");
        notifier.setAccessible(true);
        notifier.set(null, null);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Gives the shadow a current WebView package, so lookups of it return that package rather
        // than nothing.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Starts the activity with the launch intent the package manager reports, as a tap on the
        // launcher icon would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        settle();
    }

    /** Calls a plugin method as the page does and returns the bridge's answer to it. */
    protected String call(String pluginId, String method, String options) {
        String callbackId = "c" + (++callbacks);
        post(callbackId, pluginId, method, options);
        // Only the first reply counts; if none was evaluated, get(0) throws and the test fails, so
        // methods that answer later must be sent with post instead.
        return answers(callbackId).get(0);
    }

    /** Adds a page listener for the event; its deliveries are read with answers(eventName). */
    protected void listen(String pluginId, String eventName) {
        // The event name doubles as the callback id, which is why answers(eventName) finds the
        // deliveries of that event.
        post(eventName, pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    protected List<String> answers(String callbackId) {
        List<String> found = new ArrayList<>();
        for (String script : scripts) {
            // The closing quote is part of the match, so looking for c1 does not pick up replies
            // to c10.
            if (script.contains("\"callbackId\":\"" + callbackId + "\"")) found.add(script);
        }
        return found;
    }

    protected void post(String callbackId, String pluginId, String method, String options) {
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        try {
            // options is spliced in unquoted, so callers must pass JSON object text such as {}.
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge,
                    "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** Runs the plugin thread, the services started and the main thread until all are idle. */
    @SuppressWarnings("unchecked")
    protected void settle() {
        // Ten rounds bound the loop; if the main looper is still busy after that, settle simply
        // returns.
        for (int round = 0; round < 10; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Idles every other looper, such as a plugin's handler thread, before the main
                // one.
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            Intent started;
            // Drains the services started so far, creating each class once and passing every
            // intent to onStartCommand, with the running count of starts as its start id.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                serviceStarts.add(started);
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService(
                                (Class<? extends Service>) Class.forName(name), started).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, service);
                }
                service.withIntent(started).startCommand(0, serviceStarts.size());
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Stops only when the main looper has nothing queued; idling it can post background
            // work or start services, which the next round picks up.
            if (main.isIdle()) return;
            main.idle();
        }
    }

    /** Keeps every script that the page is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records before delegating, so the shadow's usual behaviour is kept.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
