/*
 * Checks that a Cordova CallbackContext result reaches the Capacitor PluginCall held by a
 * CordovaCallbackContextFactoryCallback, for both web view classes built from that callback. send
 * builds a fresh PluginCall whose message handler records the success and error results as JSON.
 * It then sends success or error through a CallbackContext bound to the chosen view, and the test
 * reads the recorded fields afterwards.
 */
package com.alrivo.smartlockmodule.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaRoutingTest {

    /**
     * These hold the parsed result and error of the latest send; both are reset first so a value
     * left over from an earlier send cannot satisfy the null checks.
     */
    private JSONObject sent, failed;

    private final CordovaCallbackContextFactoryCallback callback = new CordovaCallbackContextFactoryCallback();

    private void send(CordovaWebView view, boolean ok) {
        sent = failed = null;
        // The handler overrides sendResponseMessage to record the results instead of posting them
        // to a page, so no web content has to run.
        callback.call = new PluginCall(new MessageHandler(null, new WebView(RuntimeEnvironment.getApplication()), null) {
            @Override
            public void sendResponseMessage(PluginCall call, com.getcapacitor.PluginResult data, com.getcapacitor.PluginResult error) {
                try {
                    // A parse failure is rethrown as an AssertionError, so it fails the test
                    // instead of being lost.
                    sent = data == null ? null : new JSONObject(data.toString());
                    failed = error == null ? null : new JSONObject(error.toString());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, "SmartLockModule", "7", "openLock", new JSObject());
        callback.callingMethod = "openLock";
        CallbackContext context = new CallbackContext("7", view);
        if (ok) context.success("done"); else context.error("broken");
    }

    @Test
    public void okSettlesTheCallWithTheResultObjectOtherStatusesRejectIt() throws Exception {
        // Both view classes are built from the same callback, and each must route success and
        // error the same way.
        for (CordovaWebView view : new CordovaWebView[] {CordovaWebViewAdapter.initStub(callback), CordovaWebViewStub.initStub(callback)}) {
            send(view, true);
            assertNull(failed);
            assertEquals("SmartLockModule", sent.getString("pluginId"));
            assertEquals("openLock", sent.getString("methodName"));
            assertTrue(sent.getBoolean("success"));
            // The string "done" arrives JSON-encoded, quotes included, in both data and message.
            assertEquals("\"done\"", sent.getString("data"));
            assertEquals("\"done\"", sent.getString("message"));
            assertTrue(sent.isNull("error"));

            // An error leaves the success side null; its message appears at the top level and
            // again inside data, with success false.
            send(view, false);
            assertNull(sent);
            assertEquals("\"broken\"", failed.getString("message"));
            JSONObject data = failed.getJSONObject("data");
            assertEquals(false, data.getBoolean("success"));
            assertEquals("\"broken\"", data.getString("error"));
        }
    }
}
