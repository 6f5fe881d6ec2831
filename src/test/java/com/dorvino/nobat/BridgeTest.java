/*
 * Starts MainActivity under Robolectric before each test and drives the ClinicTools plugin through
 * the same JavaScript interface the page uses. post builds a Capacitor message with a fresh
 * callback id and hands it to the "androidBridge" interface without waiting. answer then runs the
 * main looper until the WebView's last evaluated script carries that id, and parses the JSON
 * inside it. Subclasses share activity, webView and the id counter, and must post before they call
 * answer for the same id.
 */
package com.dorvino.nobat;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches the app as the host does and calls ClinicTools the way the page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    protected ShadowWebView webView;
    /**
     * Per-test counter, starting at zero, so the first call in each test gets id "1".
     */
    private int callbackId;

    @Before
    public void launch() {
        // Set before buildActivity, because setup() runs onCreate, where the bridge and its
        // WebView are created.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow exposes the registered JavaScript interface, the last loaded URL and the last
        // evaluated script to the tests.
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Posts the page's message and returns the answer that comes back to the page. */
    protected JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /**
     * Returns at once, so a test can act first (for example, answer a permission prompt) and
     * collect the reply later with answer.
     */
    protected String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"ClinicTools\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, before failing the test.
     */
    protected JSONObject answer(String id) throws Exception {
        for (int wait = 0; wait < 500; wait++) {
            // Idling runs the queued main-thread tasks, so a reply the plugin posted gets
            // evaluated. The sleep gives work on other threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                // Keeps the text between the first '(' and the last ')', which is the callback's
                // argument: "f({...})" gives "{...}".
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + id);
    }
}
