/*
 * Two manual Robolectric runs driven by system properties. run exercises the library glue in
 * order: an SLF4J call and what reaches the Android log, how a Cordova CallbackContext's success
 * and error surface on a Capacitor PluginCall through each of two CordovaWebView implementations,
 * and a notification channel registered from properties and read back. keySdk builds a Phone with
 * one lock in range, takes the key SDK's LockManager from HFNLockManager, and drives prepare, open
 * and the Rx open in sequence, counting listener outcomes in a shared AtomicInteger so each wait
 * knows when to stop.
 */
package com.alrivo.smartlockmodule.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import app.logging.DelegatingLogger;

import com.alrivo.hbapp.start.Phone;
import com.alrivo.smartlockmodule.bluetoothsdk.lockmanagers.HFNLockManager;
import com.capacitorjs.plugins.pushnotifications.k;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.ixvobex.smartphone_key.LockManager;
import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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

        // The logger name becomes the Android tag, which is why the loop below reads back the
        // "LibraryExample" tag.
        LoggerFactory.getLogger("LibraryExample").info("message: {}", message);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibraryExample")) {
            System.out.println("Android log, priority " + item.type + ", tag " + item.tag + ": " + item.msg);
        }
        System.out.println("DelegatingLogger.isInfoEnabled(): " + new DelegatingLogger<>(LibraryExample.class, null).isInfoEnabled());

        // Replaces the reply path to the page: each resolve or reject on a PluginCall is printed
        // instead of evaluated as JavaScript, data when error is null.
        MessageHandler javaScript = new MessageHandler(null, new WebView(app), null) {
            @Override
            public void sendResponseMessage(PluginCall call, com.getcapacitor.PluginResult data, com.getcapacitor.PluginResult error) {
                System.out.println("  PluginCall " + (error == null ? "resolved: " + data : "rejected: " + error));
            }
        };
        CordovaCallbackContextFactoryCallback callback = new CordovaCallbackContextFactoryCallback();
        // Both views are built on the one callback; its call field gets a fresh PluginCall before
        // each report, and the OK and ERROR cases use callback ids "1" and "2".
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
        // Integer.getInteger falls back to IMPORTANCE_DEFAULT when -Dimportance is missing or not
        // a number.
        notifications.createNotificationChannel(k.a(id, System.getProperty("channelName", "Example"), Integer.getInteger("importance", NotificationManager.IMPORTANCE_DEFAULT)));
        // Reading the channel back by id shows what the NotificationManager kept, not just what
        // was passed in.
        NotificationChannel channel = notifications.getNotificationChannel(id);
        System.out.println("Notification channel: id " + channel.getId() + ", name " + channel.getName() + ", importance " + channel.getImportance());
    }

    /**
     * The key SDK in the app, against a Häfele lock stand-in numbered -Dlock (default 12): prepareOpenLock
     * then openLock with the same key (-Dkey, the key bytes in Base64), then openLockRx.
     */
    @Test
    public void keySdk() throws Exception {
        String lock = System.getProperty("lock", "12");
        Phone.Options options = new Phone.Options();
        // The lock number goes into the JSON unquoted, so it must be a numeric literal; "12"
        // yields {"hafeleLocks":[{"number":12}]}.
        options.state = new JSONObject("{\"hafeleLocks\":[{\"number\":" + lock + "}]}");
        new Phone(options);
        // Must come after new Phone, which sets the Bluetooth state and permissions and hands back
        // OpenLockService's binder when the SDK binds it.
        LockManager sdk = HFNLockManager.init(null).lockManager;
        // The one key object serves all three paths: the lock name is the lock number text, the
        // special areas are empty, and communication key number 0 makes hasCommunicationKey false.
        IxvobexKey key = new IxvobexKey(1, lock, System.getProperty("key", "AQIDBAUGBwgJCgsMDQ4PEBESExQ="), "", 0, new Date());
        AtomicInteger results = new AtomicInteger();
        sdk.prepareOpenLock(key, printer("prepareOpenLock's listener", results));
        // A successful prepare calls no listener method, so the wait also ends on the SDK's log
        // line about discovered services; a failed prepare ends it through the counter.
        runUntil(() -> logged("onServicesDiscovered() WE ARE PREPRARED") > 0 || results.get() > 0);
        sdk.openLock(key, printer("openLock's listener", results));
        // If prepare already failed, the counter is past 0 and this wait returns at once.
        runUntil(() -> results.get() > 0);
        // Counts log lines beginning "StartLEScan()", showing how many scans the two calls began.
        System.out.println("scans started: " + logged("StartLEScan()"));
        Thread.sleep(300); // the SDK lets the finished connection go 200 ms after the result
        sdk.openLockRx(key).subscribe(result -> {
            System.out.println("openLockRx: " + result);
            // DEVICE_FOUND is progress, so only a real outcome bumps the counter that the next
            // wait checks for a value above 1.
            if (result.getResult() != LockResult.DEVICE_FOUND) results.incrementAndGet();
        });
        runUntil(() -> results.get() > 1);
    }

    /**
     * onDeviceFound only prints; the other two each count as one outcome, which is what the waits
     * watch.
     */
    private static LockListener printer(String name, AtomicInteger results) {
        return new LockListener() {
            @Override
            public void onDeviceFound() {
                System.out.println(name + ": onDeviceFound");
            }

            @Override
            public void onLockOpened(OpenResult result) {
                System.out.println(name + ": onLockOpened " + result);
                results.incrementAndGet();
            }

            @Override
            public void onFailure(OpenResult result) {
                System.out.println(name + ": onFailure " + result);
                results.incrementAndGet();
            }
        };
    }

    private static long logged(String start) {
        // Counts across every tag since the test began, so matches from earlier stages keep
        // counting.
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith(start)).count();
    }

    /** Runs the phone's main looper (the SDK's own timers run in real time) until done, at most ~15 s. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Returns without failing when the rounds run out, so a stuck stage simply lets the next
        // one begin.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
