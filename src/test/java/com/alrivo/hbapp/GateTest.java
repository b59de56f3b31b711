/*
 * Sends openLock with vendor 99, which no manager handles, so "rejected 9" means the call got
 * through every gate check and reached the vendor switch. Any other code names the check that
 * stopped it: 17 for permissions, 19 for missing BLE support, and 18 for a refused Bluetooth or
 * location prompt. Options read by apply() are followed by apply(); the prompt answers are changed
 * without it and still take effect on the next call.
 */
package com.alrivo.hbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.alrivo.hbapp.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J10, J11: the permissions and services gate that openLock, setup and isSetup share, and the
 * unknown vendor behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    /**
     * Vendor 99 matches no manager, so a call that clears the gate ends in "rejected 9".
     */
    private static final String UNKNOWN_VENDOR = "{\"lockVendorID\":99,\"lockName\":\"1\",\"key\":\"k\",\"options\":{}}";

    @Test
    public void gateDecidesWhetherTheVendorWorkRuns() throws Exception {
        Phone phone = new Phone(new Phone.Options());
        assertEquals("rejected 9", phone.call("openLock", UNKNOWN_VENDOR));
        // a missing argument: the plugin's catch rejects with the exception's message and stack trace
        String missing = phone.call("openLock", "{\"key\":\"k\",\"options\":{}}");
        // Without lockVendorID the call fails with a NullPointerException whose text begins
        // "Cannot invoke", so the check matches that start and the openLock frame rather than the
        // whole message.
        assertTrue(missing, missing.startsWith("rejected Cannot invoke") && missing.contains("SmartLockModulePlugin.openLock("));

        phone.options.permissionsGranted = false;
        phone.apply();
        assertEquals("rejected 17", phone.call("openLock", UNKNOWN_VENDOR));

        phone.options.permissionsGranted = true;
        phone.options.bluetoothLe = false;
        phone.apply();
        assertEquals("rejected 19", phone.call("openLock", UNKNOWN_VENDOR));
        assertEquals(phone.activity.getString(com.alrivo.smartlockmodule.R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());

        phone.options.bluetoothLe = true;
        phone.apply();
        // With the adapter off, the prompt answer decides the outcome: refusing gives 18, and
        // accepting turns the adapter on and lets the call reach the vendor switch.
        shadowOf(phone.adapter()).setEnabled(false);
        phone.options.acceptBluetoothPrompt = false;
        assertEquals("rejected 18", phone.call("openLock", UNKNOWN_VENDOR));
        phone.options.acceptBluetoothPrompt = true;
        assertEquals("rejected 9", phone.call("openLock", UNKNOWN_VENDOR));
        assertTrue(phone.adapter().isEnabled());

        // Location works the same way as Bluetooth: a refused prompt gives 18, and an accepted one
        // lets the call through to 9.
        phone.location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.options.acceptLocationPrompt = false;
        assertEquals("rejected 18", phone.call("openLock", UNKNOWN_VENDOR));
        phone.options.acceptLocationPrompt = true;
        assertEquals("rejected 9", phone.call("openLock", UNKNOWN_VENDOR));
    }
}
