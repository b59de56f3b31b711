package com.alrivo.hbapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.alrivo.hbapp.MainActivity;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.Defines;
import com.getcapacitor.MessageHandler;
import com.ixvobex.smartphone_key.service.OpenLockService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Plays the phone and its user for MainActivity under Robolectric: the phone's state (permissions,
 * Bluetooth LE, Bluetooth and location, the stand-ins in range), the user's answers to prompts and
 * dialogs, Android's part in binding OpenLockService, and the clock. {@link #call} sends a plugin
 * call exactly as the web app's JavaScript does, through the WebView's {@code androidBridge}
 * interface, and returns what the JavaScript side receives.
 *
 * <pre>
 * Phone phone = new Phone(new Phone.Options());           // MainActivity is up
 * String got = phone.call("openLock", "{\"lockVendorID\":99,\"options\":{}}");
 * // got: "resolved {...data...}" or "rejected <message>"
 * </pre>
 * The SDK keeps its singletons for the life of the process, as on a phone, so a test class holds
 * one Phone in one test method (surefire runs each class in its own JVM) and changes the phone
 * between calls: {@code options} then {@link #apply()}, {@link #adapter()}, {@link #location()}.
 */
public class Phone {

    /** The phone and its user; each field has the default a plain start uses. */
    public static class Options {
        public boolean permissionsGranted = true;   // else asked, and the user denies
        public boolean bluetoothLe = true;
        public boolean bluetoothOn = true;
        public boolean locationOn = true;
        public boolean acceptBluetoothPrompt = true;
        public boolean acceptLocationPrompt = true;
        public boolean pressOk = true;               // OK on an app dialog
        public int seconds = 60;                     // how far the clock may advance for one call
        public JSONObject state = new JSONObject();  // the stand-ins (see placeStandIns)
    }

    public final Options options;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();
    private AlertDialog answeredDialog;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private int nextCallbackId = 1;

    public Phone(Options options) throws Exception {
        this.options = options;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        apply();
        shadowOf(adapter()).setEnabled(options.bluetoothOn);
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, options.locationOn);
        // Android's part in LockManager's bindService: the service is created and its binder handed on.
        OpenLockService service = Robolectric.buildService(OpenLockService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenLockService.class), service.onBind(new Intent(app, OpenLockService.class)));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone: unbinding calls nothing back
        placeStandIns(options.state);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Applies the permissions and the Bluetooth LE feature of {@link #options} again, after a test
     * changed them. (Bluetooth and location: {@link #adapter()}, {@link #location()}.)
     */
    public void apply() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, options.bluetoothLe);
        if (options.permissionsGranted) {
            shadowOf(app).grantPermissions(Defines.PERMISSIONS);
        } else {
            shadowOf(app).denyPermissions(Defines.PERMISSIONS);
        }
    }

    public ShadowLocationManager location() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Puts each stand-in the state names in range. Each stand-in adds its one line here. */
    public void placeStandIns(JSONObject state) throws Exception {
        // stand-ins:
        com.alrivo.stubs.vendor3.Vendor3StandIn.place(state.optJSONObject("vendor3Lock"));
        com.alrivo.stubs.HafeleLockStandIn.place(state.optJSONArray("hafeleLocks"));
        com.alrivo.stubs.MstLockStandIn.place(adapter(), state.optJSONArray("mstLocks"));
        com.assaabloy.mobilekeys.api.MobileKeysApi.place(state.optJSONObject("mobileKeys"));
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Sends {@code method} with {@code jsonArgs} as the web app's JavaScript does, then runs the
     * phone, answering prompts and advancing the clock, until the call settles or
     * {@code options.seconds} have passed. Returns "resolved DATA", "rejected MESSAGE" or "unsettled".
     */
    public String call(String method, String jsonArgs) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
                .put("type", "message").put("callbackId", callbackId).put("pluginId", "SmartLockModule")
                .put("methodName", method).put("options", new JSONObject(jsonArgs));
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        long end = System.currentTimeMillis() + 1000L * options.seconds + 30_000;
        for (long waited = 0; waited <= 1000L * options.seconds && System.currentTimeMillis() < end; waited += 100) {
            for (int i = 0; i < 5; i++) {
                runLoopers();
                playUser();
                String answer = answer(webView, callbackId);
                if (answer != null) return answer;
                Thread.sleep(5); // the embedded SDK's own timers and threads run in real time
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return "unsettled";
    }

    private static String answer(WebView webView, String callbackId) throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
        JSONObject data = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        if (!callbackId.equals(data.optString("callbackId"))) return null;
        return data.getBoolean("success")
                ? "resolved " + data.optJSONObject("data")
                : "rejected " + data.getJSONObject("error").optString("message");
    }

    private void runLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user: answers a dialog, the permission request and the enable prompts. */
    private void playUser() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != answeredDialog && dialog.isShowing()) {
            answeredDialog = dialog;
            System.out.println("DIALOG: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            if (options.pressOk) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return;
        }
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, options.permissionsGranted ? 0 : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || started.intent.getAction() == null) return;
        switch (started.intent.getAction()) {
            case BluetoothAdapter.ACTION_REQUEST_ENABLE:
                if (options.acceptBluetoothPrompt) shadowOf(adapter()).setEnabled(true);
                answer(shadow, started, options.acceptBluetoothPrompt);
                break;
            case Settings.ACTION_LOCATION_SOURCE_SETTINGS:
                if (options.acceptLocationPrompt) location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                answer(shadow, started, options.acceptLocationPrompt);
                break;
            default:
        }
    }

    private static void answer(ShadowActivity shadow, ShadowActivity.IntentForResult started, boolean yes) {
        shadow.receiveResult(started.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
}
