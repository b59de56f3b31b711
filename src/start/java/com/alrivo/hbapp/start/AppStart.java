package com.alrivo.hbapp.start;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start (README, "Start"): MainActivity under Robolectric, then one SmartLockModule method with
 * its JSON argument, sent as the web app's JavaScript sends it. Prints what the JavaScript side
 * receives and the app's log. Run by ./start, which turns its options into the start.* properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone.Options options = new Phone.Options();
        options.permissionsGranted = yes("start.permissions", "granted");
        options.bluetoothLe = yes("start.ble", "yes");
        options.bluetoothOn = yes("start.bluetooth", "on");
        options.locationOn = yes("start.location", "on");
        options.acceptBluetoothPrompt = yes("start.bluetoothPrompt", "yes");
        options.acceptLocationPrompt = yes("start.locationPrompt", "yes");
        options.pressOk = yes("start.dialog", "ok");
        options.seconds = Integer.parseInt(System.getProperty("start.seconds", "60"));
        String state = System.getProperty("start.state", "");
        if (!state.isEmpty()) options.state = new JSONObject(new String(Files.readAllBytes(Paths.get(state))));

        Phone phone = new Phone(options);
        String method = System.getProperty("start.method", "");
        String received = method.isEmpty() ? "" : phone.call(method, System.getProperty("start.args", "{}"));
        System.out.println("---- app log ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.type + " " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
        if (!method.isEmpty()) System.out.println("---- JavaScript received ----\n" + method + ": " + received);
    }

    private static boolean yes(String property, String yes) {
        return System.getProperty(property, yes).equals(yes);
    }
}
