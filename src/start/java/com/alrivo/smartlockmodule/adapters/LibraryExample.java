package com.alrivo.smartlockmodule.adapters;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import app.logging.DelegatingLogger;

import com.capacitorjs.plugins.pushnotifications.k;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

/**
 * The library parts, run once on Robolectric's phone (in this package, as CordovaCallbackContextFactoryCallback
 * is package-private):
 *   mvn -q test -Dtest=LibraryExample -Dmessage="hello" [-Dchannel=id -DchannelName=name -Dimportance=4]
 * Prints the Android log line of an SLF4J logger, what a PluginCall receives when a Cordova CallbackContext
 * reports OK and then ERROR through CordovaWebViewAdapter and CordovaWebViewStub, and the channel k.a made.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() {
        String message = System.getProperty("message", "hello");
        Context app = RuntimeEnvironment.getApplication();

        LoggerFactory.getLogger("LibraryExample").info("message: {}", message);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibraryExample")) {
            System.out.println("Android log, priority " + item.type + ", tag " + item.tag + ": " + item.msg);
        }
        System.out.println("DelegatingLogger.isInfoEnabled(): " + new DelegatingLogger<>(LibraryExample.class, null).isInfoEnabled());

        MessageHandler javaScript = new MessageHandler(null, new WebView(app), null) {
            @Override
            public void sendResponseMessage(PluginCall call, com.getcapacitor.PluginResult data, com.getcapacitor.PluginResult error) {
                System.out.println("  PluginCall " + (error == null ? "resolved: " + data : "rejected: " + error));
            }
        };
        CordovaCallbackContextFactoryCallback callback = new CordovaCallbackContextFactoryCallback();
        for (CordovaWebView view : new CordovaWebView[] {CordovaWebViewAdapter.initStub(callback), CordovaWebViewStub.initStub(callback)}) {
            callback.callingMethod = view.getClass().getSimpleName();
            System.out.println(callback.callingMethod + ", CallbackContext.success(message):");
            callback.call = new PluginCall(javaScript, "SmartLockModule", "1", "example", new JSObject());
            new CallbackContext("1", view).success(message);
            System.out.println(callback.callingMethod + ", CallbackContext.error(message):");
            callback.call = new PluginCall(javaScript, "SmartLockModule", "2", "example", new JSObject());
            new CallbackContext("2", view).error(message);
        }

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String id = System.getProperty("channel", "example");
        notifications.createNotificationChannel(k.a(id, System.getProperty("channelName", "Example"), Integer.getInteger("importance", NotificationManager.IMPORTANCE_DEFAULT)));
        NotificationChannel channel = notifications.getNotificationChannel(id);
        System.out.println("Notification channel: id " + channel.getId() + ", name " + channel.getName() + ", importance " + channel.getImportance());
    }
}
